// Stand-in for androidx.media3:media3-exoplayer-rtsp (RtspMediaSource), which no registry serves.
// Only the members the app calls. The source it makes plays nothing: preparing it reports an
// IOException, so the player raises its usual source error for an RTSP channel.
package androidx.media3.exoplayer.rtsp

import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import java.io.IOException

class RtspMediaSource private constructor(private val item: MediaItem, private val userAgent: String) : BaseMediaSource() {
    class Factory {
        private var userAgent = ""
        fun setUserAgent(userAgent: String): Factory = apply { this.userAgent = userAgent }
        fun createMediaSource(mediaItem: MediaItem): MediaSource = RtspMediaSource(mediaItem, userAgent)
    }

    override fun getMediaItem(): MediaItem = item
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) = Unit
    override fun maybeThrowSourceInfoRefreshError() {
        throw IOException("RTSP is not available in this build ($userAgent)")
    }
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        throw IllegalStateException("RTSP source has no periods")
    override fun releasePeriod(mediaPeriod: MediaPeriod) = Unit
    override fun releaseSourceInternal() = Unit
}
