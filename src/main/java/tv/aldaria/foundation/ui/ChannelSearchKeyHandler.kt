/*
 * Handles remote keys for the channel search. Search, voice-assist, delete and digit keys are
 * consumed on both key-down and key-up, but they act only on key-up, so each press fires once.
 * Each edit builds on the query captured when the handler was built and passes the new text to
 * onQuery.
 */
package tv.aldaria.foundation.ui

import android.content.Intent
import android.view.KeyEvent.KEYCODE_0
import android.view.KeyEvent.KEYCODE_9
import android.view.KeyEvent.KEYCODE_DEL
import android.view.KeyEvent.KEYCODE_SEARCH
import android.view.KeyEvent.KEYCODE_VOICE_ASSIST
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * Remote key handling: search / voice keys start voice input, DEL removes the last character,
 * digits and printable keys are appended (query capped at 80 characters).
 */
internal class ChannelSearchKeyHandler(
    private val onQuery: (String) -> Unit,
    private val query: String,
    private val voice: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val voiceError: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        val native = ev.nativeKeyEvent
        return when {
            native.keyCode == KEYCODE_SEARCH || native.keyCode == KEYCODE_VOICE_ASSIST -> {
                if (ev.type == KeyEventType.KeyUp) channelSearchDialogSpeak(voice, voiceError)
                true
            }
            native.keyCode == KEYCODE_DEL -> {
                if (ev.type == KeyEventType.KeyUp) onQuery(query.dropLast(1))
                true
            }
            native.keyCode in KEYCODE_0..KEYCODE_9 -> {
                if (ev.type == KeyEventType.KeyUp) {
                    // The digit is the key code minus KEYCODE_0, so the 5 key appends "5"; the
                    // result is then cut to 80 characters.
                    onQuery((query + (native.keyCode - KEYCODE_0).toString()).take(80))
                }
                true
            }
            // Printable keys match only on key-up, so their key-down events return false and are
            // not consumed.
            ev.type == KeyEventType.KeyUp && native.isPrintingKey -> {
                val c = native.unicodeChar
                // A unicodeChar of 0 or a control character appends nothing, but the event is
                // still consumed.
                if (c > 0 && !Character.isISOControl(c)) {
                    onQuery((query + c.toChar()).take(80))
                }
                true
            }
            else -> false
        }
    }
}
