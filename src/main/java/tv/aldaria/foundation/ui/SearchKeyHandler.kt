/*
 * Decides what a key event does for search. A key-up that the shortcut accepts cancels any move,
 * opens search and returns true. Any other event returns whether its key is search, voice assist,
 * 0 or numpad 0, on both key-down and key-up.
 */
package tv.aldaria.foundation.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class SearchKeyHandler(
    private val searchShortcut: SearchShortcut,
    private val movingScope: MutableState<String?>,
    private val movingIndex: MutableState<Int?>,
    private val movingIds: MutableState<List<String>?>,
    private val searchOpen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val keyCode = event.nativeKeyEvent.keyCode
        val searchKey = keyCode in listOf(
            android.view.KeyEvent.KEYCODE_SEARCH,
            android.view.KeyEvent.KEYCODE_VOICE_ASSIST,
            android.view.KeyEvent.KEYCODE_0,
            android.view.KeyEvent.KEYCODE_NUMPAD_0,
        )
        // Only the shortcut's acceptance counts here, so a key outside that list can still open
        // search. The shortcut receives each key-up code with the elapsed-realtime clock in
        // milliseconds.
        if (
            event.type == KeyEventType.KeyUp &&
            searchShortcut.accept(keyCode, SystemClock.elapsedRealtime())
        ) {
            cancelMove(movingScope, movingIndex, movingIds)
            searchOpen.value = true
            return true
        }
        return searchKey
    }
}
