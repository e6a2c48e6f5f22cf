/*
 * Disposal result that stops the given session when its effect leaves composition or restarts.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NightMediaSessionDisposable(
    private val session: NightMediaSession,
) : DisposableEffectResult {
    override fun dispose() {
        session.stop()
    }
}
