/*
 * Process-wide revision counter: each changed() call increments it, so collectors are notified.
 */
package tv.aldaria.foundation.ui

import kotlinx.coroutines.flow.MutableStateFlow

object CinemaState {
    val revision = MutableStateFlow(0)
    fun changed() { revision.value += 1 }
}
