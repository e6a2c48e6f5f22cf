/*
 * A click callback that calls toggleMenu with the shared menu state and its bound reminder.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

internal class ToggleMenuAction(
    private val reminder: EpgReminder,
    private val menu: MutableState<EpgReminder?>,
) : Function0<Unit> {
    override fun invoke() {
        toggleMenu(menu, reminder)
    }
}
