/*
 * Makes a DisposableEffect result whose dispose cancels the job held in the state, if there is
 * one; a null job is skipped.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal fun jobDisposer(jobState: MutableState<Job?>): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            jobState.value?.cancel()
        }
    }
