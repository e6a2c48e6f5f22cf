/*
 * Detects the search shortcut from key presses. A search or voice-assist key fires at once, and so
 * do two zero presses within 650 ms; any other key clears the pending zero.
 */
package tv.aldaria.foundation.ui

import android.view.KeyEvent

internal class SearchShortcut {
    /**
     * A value of -1 means no zero press is pending.
     */
    private var firstZero = -1L

    fun accept(code: Int, time: Long): Boolean {
        if (code == KeyEvent.KEYCODE_SEARCH || code == KeyEvent.KEYCODE_VOICE_ASSIST) {
            firstZero = -1L
            return true
        }
        if (code != KeyEvent.KEYCODE_0 && code != KeyEvent.KEYCODE_NUMPAD_0) {
            firstZero = -1L
            return false
        }
        // Two zero presses within 650 ms open search.
        val started = firstZero
        // A negative gap fails the range check, so this press starts a new pair.
        if (started >= 0L && time - started in 0L..650L) {
            firstZero = -1L
            return true
        }
        firstZero = time
        return false
    }
}
