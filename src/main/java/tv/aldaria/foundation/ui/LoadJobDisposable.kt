/*
 * Builds a dispose handler that cancels whatever load job the state holds when dispose runs, not
 * when the handler is created.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private fun MutableState<Job?>.loadJobDisposable(): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            value?.cancel()
        }
    }
