/*
 * Compose disposal result that tears down a settings screen's speech resources. It unregisters the
 * lifecycle observer, closes speech input, cancels the stored job and closes speech output, in
 * that order.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

class YulaSettingsDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val input: YulaSpeechInput,
    private val output: YulaSpeechOutput,
    private val jobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        input.close()
        // A null job means nothing is stored, so cancel is skipped.
        jobState.value?.cancel()
        output.close()
    }
}
