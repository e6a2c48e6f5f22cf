/*
 * Maps a guide program's Info or Menu key press onto one of two shared state holders, and leaves
 * every other key unhandled by returning false.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import tv.aldaria.foundation.iptv.EpgProgram

import android.view.KeyEvent as NativeKeyEvent

/** Info/Menu: a future program opens the reminder, any other the details; both keys are consumed. */
internal class GuideKeyHandler(
    private val program: EpgProgram,
    private val reminderProgram: MutableState<EpgProgram?>,
    private val detail: MutableState<EpgProgram?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val key = event.nativeKeyEvent
        return if (key.keyCode in listOf(NativeKeyEvent.KEYCODE_INFO, NativeKeyEvent.KEYCODE_MENU)) {
            // Only the first key-down acts, so holding the key sets the state once; key-up and
            // auto-repeat events still reach the true below.
            if (event.type == KeyEventType.KeyDown && key.repeatCount == 0) {
                if (program.isFuture()) reminderProgram.value = program else detail.value = program
            }
            true
        } else false
    }
}
