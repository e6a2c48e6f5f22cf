/*
 * A Compose disposable that, when the effect leaves composition, removes the player listener and
 * then releases the playback engine.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackReleaseEffect(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val engine: IptvPlaybackEngine,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        engine.release()
    }
}
