/*
 * Disposal result that reports the final position and duration through the current progress
 * callback, then releases the player. Both values are clamped at 0, and they are read before
 * release.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaseEffect(
    private val player: ExoPlayer,
    private val reportProgressState: State<((Long, Long, Boolean) -> Unit)?>,
) : DisposableEffectResult {
    override fun dispose() {
        reportProgressState.value?.invoke(player.currentPosition.coerceAtLeast(0L), player.duration.coerceAtLeast(0L), true)
        player.release()
    }
}
