/*
 * Mirrors ExoPlayer events for one movie stream into Compose state and handles playback failures.
 * Track changes re-apply the audio track name stored for the movie. State changes set a status
 * line, and at the end save the movie as finished if a frame was shown. Errors are handled in a
 * fixed order: cap the resolution at 1080 for decoder failures, switch to the next variant that is
 * not rejected, refresh the links once, and finally pause with a message. Most reactions only
 * write the shared state holders; the player is touched directly only for track overrides and
 * pause.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

@androidx.annotation.OptIn(UnstableApi::class)
internal class CinemaPlayerListener(
    private val videoSizeState: MutableState<VideoSize?>,
    private val renderedFrameState: MutableState<Boolean>,
    private val store: CinemaStore,
    private val movie: CinemaMovie,
    private val player: ExoPlayer,
    private val tracksState: MutableState<Tracks?>,
    private val stream: CinemaStream,
    private val statusState: MutableState<String>,
    private val rejectedUrls: SnapshotStateList<String>,
    private val resumePositionState: MutableLongState,
    private val runtimeCapState: MutableIntState,
    private val variantsState: MutableState<List<CinemaStream>>,
    private val indexState: MutableIntState,
    private val refreshUsedState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val refreshingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val restartState: MutableIntState,
) : Player.Listener {
    override fun onVideoSizeChanged(size: VideoSize) { videoSizeState.value = size }

    override fun onRenderedFirstFrame() { renderedFrameState.value = true }

    override fun onTracksChanged(current: Tracks) {
        tracksState.value = current
        // tracksState is updated first, so a blank stored name leaves the audio selection alone
        // but still publishes the tracks.
        val wanted = store.audioName(movie).takeIf(String::isNotBlank) ?: return
        val audioGroups = current.groups.filter { it.type == androidx.media3.common.C.TRACK_TYPE_AUDIO }
        for (group in audioGroups) {
            // Takes the first supported track whose resolved name equals the stored one; a group
            // with no such track is skipped.
            val index = (0 until group.length).firstOrNull { item ->
                val format = group.getTrackFormat(item)
                group.isTrackSupported(item) &&
                    cinemaAudioName(stream.audioNames, format.label, format.language, format.id) == wanted
            } ?: continue
            if (!group.isTrackSelected(index)) {
                // Changing the parameters reselects tracks and calls this again, and by then the
                // matching track is selected.
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                    .build()
            }
            // Stops at the first match, so a match in a later group never overrides it.
            return
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        statusState.value = when (state) {
            Player.STATE_BUFFERING -> "Загрузка…"
            Player.STATE_ENDED -> "Просмотр завершён"
            else -> ""
        }
        // The save happens only after at least one frame rendered, so a stream that ends without
        // showing video saves nothing.
        if (state == Player.STATE_ENDED && renderedFrameState.value) {
            @Suppress("DEPRECATION")
            store.save(movie, stream, 0L, true, player.duration.coerceAtLeast(0L), true)
        }
    }

    override fun onPlayerError(e: PlaybackException) {
        val cause = e as Throwable
        val error = cause.cinemaPlaybackHttpStatus()
        // Only 404, 410 and 442 reject the URL, and the membership check keeps it from being added
        // twice; cinemaNextPlayableIndex skips these URLs.
        if (error in setOf(404, 410, 442) && stream.url !in rejectedUrls) rejectedUrls.add(stream.url)
        // The position is kept only once a frame has rendered, so an error during startup does not
        // overwrite the resume point.
        if (renderedFrameState.value) resumePositionState.value = player.currentPosition.coerceAtLeast(0L)
        // This cap step runs at most once per cap level. Example: a 2160-line stream with cap 0
        // sets the cap to 1080 and returns; a second decoder failure with the cap already at 1080
        // falls through to the variant fallback.
        if (e.errorCode in setOf(PlaybackException.ERROR_CODE_DECODING_FAILED, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) && stream.height > 1080 && (runtimeCapState.intValue == 0 || runtimeCapState.intValue > 1080)) {
            runtimeCapState.intValue = 1080
            statusState.value = "Пробуем Full HD на этом устройстве…"
            return
        }
        AppDiagnostics.event("Кино · воспроизведение · ${error?.let { "HTTP $it" } ?: e.errorCodeName}")
        // Fall back to the next variant whose URL has not been rejected.
        val fallback = cinemaNextPlayableIndex(variantsState.value, indexState.intValue, rejectedUrls.toSet(), stream)
        if (fallback != null) {
            indexState.intValue = fallback
            statusState.value = "Пробуем резервный вариант выбранной серии…"
            return
        }
        // Refresh the playback links once before giving up.
        val shouldRefresh = error in setOf(401, 403, 404, 410, 442) && !refreshUsedState.value &&
            (movie.sourceId in setOf("aniliberty", "animevost") || cinemaHasPlaybackIdentity(movie))
        if (shouldRefresh) {
            // The flag is set before the refresh starts, so a later qualifying error goes to the
            // pause branch instead of refreshing again.
            refreshUsedState.value = true
            refreshLinks(movie, player, scope, refreshingState, errorState, variantsState, indexState, restartState, renderedFrameState, resumePositionState, statusState, rejectedUrls, store, runtimeCapState, cause)
        } else {
            player.pause()
            errorState.value = cinemaPlayerFailureMessage(cause)
            statusState.value = ""
        }
    }
}
