/*
 * Ends playback tracking when the effect is disposed. The player listener is removed first, so its
 * callbacks can no longer change the shared state or save on their own while this save runs.
 * Progress is stored only if a frame rendered.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class SaveOnDisposeEffect(
    private val player: ExoPlayer,
    private val listener: CinemaPlayerListener,
    private val store: CinemaStore,
    private val movie: CinemaMovie,
    private val stream: CinemaStream,
    private val renderedFrameState: MutableState<Boolean>,
    private val watchedState: MutableLongState,
    ) : DisposableEffectResult {
    override fun dispose() {
        // Detach the listener before saving progress.
        player.removeListener(listener)
        if (renderedFrameState.value) {
            @Suppress("DEPRECATION")
            val position = if (player.playbackState == Player.STATE_ENDED) 0L else player.currentPosition
            @Suppress("DEPRECATION")
            store.save(
                movie, stream, position, watchedState.longValue >= 15L, player.duration.coerceAtLeast(0L),
                player.playbackState == Player.STATE_ENDED,
            )
        }
    }
}
