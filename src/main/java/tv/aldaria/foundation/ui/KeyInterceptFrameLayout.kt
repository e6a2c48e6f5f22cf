/*
 * Consumes Menu and Info key events before any child sees them, and signals the panel through
 * three Compose states; all other keys follow normal dispatch.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Интерцептор пульта: Меню и Info открывают панель, остальные клавиши идут дальше. */
internal class KeyInterceptFrameLayout(
    context: Context,
    private val panelVisible: MutableState<Boolean>,
    private val panelTick: MutableIntState,
    private val panelFocus: MutableIntState
) : FrameLayout(context) {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both down and up events for these keys return true, so neither reaches the WebView. Only
        // the up event changes state, giving one panel opening per press.
        if (event.keyCode == KeyEvent.KEYCODE_MENU || event.keyCode == KeyEvent.KEYCODE_INFO) {
            if (event.action == KeyEvent.ACTION_UP) {
                panelVisible.value = true
                // The counters change even when the panel is already visible, so observers can
                // react to a repeat press; two presses take panelTick from 0 to 2.
                panelTick.intValue += 1
                panelFocus.intValue += 1
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
