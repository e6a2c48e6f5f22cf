/*
 * A Compose disposable that closes the speech session and stops the local speech test on disposal,
 * skipping whichever one is null.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SpeechSessionDisposable(
    private val speechSession: BufferedSpeechSession?,
    private val localSpeechTest: LocalSpeechTest?,
) : DisposableEffectResult {
    override fun dispose() {
        speechSession?.close()
        localSpeechTest?.stop()
    }
}
