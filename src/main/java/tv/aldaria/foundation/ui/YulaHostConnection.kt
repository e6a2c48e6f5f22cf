/*
 * Turns host state updates into a one-shot callback: the effect reruns whenever state or the
 * awaited generation changes and acts only when both generations match in the CONNECTED phase.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/** Вызывает onConnected один раз, когда ожидаемое поколение хоста перешло в CONNECTED. */
@Composable
fun YulaHostConnectionEffect(state: YulaHostState, awaiting: Long?, onConnected: () -> Unit) {
    // Lets the running effect call the newest lambda without restarting it.
    val callback by rememberUpdatedState(onConnected)
    // Remembers the last generation notified, so repeated CONNECTED states for generation 5 call
    // back only once; a null awaiting does nothing.
    val delivered = remember { mutableLongStateOf(-1L) }
    LaunchedEffect(state, awaiting) {
        val generation = awaiting ?: return@LaunchedEffect
        if (state.generation != generation || state.phase != YulaHostPhase.CONNECTED) return@LaunchedEffect
        if (delivered.longValue != generation) {
            delivered.longValue = generation
            callback()
        }
    }
}
