package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import android.view.KeyEvent as AndroidKeyEvent

// Кнопки INFO и MENU на пульте вызывают меню напоминания; нажатие поглощается,
// а действие выполняется при отпускании кнопки.
internal class MenuKeyHandler(
    private val reminder: EpgReminder,
    private val menu: MutableState<EpgReminder?>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        val key = event.nativeKeyEvent.keyCode
        if (key == AndroidKeyEvent.KEYCODE_INFO || key == AndroidKeyEvent.KEYCODE_MENU) {
            // Toggling only on KeyUp means one press toggles once, even while a held key repeats
            // KeyDown.
            if (event.type == KeyEventType.KeyUp) toggleMenu(menu, reminder)
            // Returning true for both event types keeps these keys from reaching the tile.
            return true
        }
        return false
    }
}
