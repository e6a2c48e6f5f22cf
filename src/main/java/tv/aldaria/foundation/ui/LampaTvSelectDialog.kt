/*
 * Shows a single-choice dialog driven by TV remote keys for a LampaTvSelectRequest. Every outcome
 * is reported through choose as id, index and "enter", "long" or "back", with index -1 for back.
 * show dismisses any earlier dialog first. dismiss clears the field and cancel listener before
 * closing, so closing from code never reports "back". lampaTvSelectRequest builds the request from
 * JSON.
 */
package tv.aldaria.foundation.ui

import android.app.AlertDialog
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import org.json.JSONObject

class LampaTvSelectDialog(private val context: Context, private val choose: (Int, Int, String) -> Unit) {
    internal var dialog: AlertDialog? = null
        private set
    private var selected = 0

    /**
     * Clearing the field first makes the cancel listener's identity check fail for this dialog.
     */
    fun dismiss() { val current = dialog; dialog = null; current?.setOnCancelListener(null); current?.dismiss() }

    fun show(request: LampaTvSelectRequest) {
        dismiss(); selected = 0
        // Enter counts only if its first ACTION_DOWN arrives here, so a key-up left over from
        // opening the dialog is ignored.
        var enterDown = false
        var longFired = false
        val current = AlertDialog.Builder(
            ContextThemeWrapper(context, android.R.style.Theme_Material_Dialog_Alert),
        ).setTitle(request.title).setSingleChoiceItems(request.items.toTypedArray(), 0) { _, index ->
            selected = index
            dismiss(); choose(request.id, index, "enter")
        }.create()
        dialog = current
        current.setOnCancelListener {
            // Reports back only if this dialog is still the current one.
            if (dialog === current) { dialog = null; choose(request.id, -1, "back") }
        }
        current.setOnKeyListener { _, code, event ->
            when (code) {
                // Returning true also eats ACTION_DOWN, so the dialog's own back handling never
                // runs and "back" is sent once.
                KeyEvent.KEYCODE_BACK -> { if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) { dismiss(); choose(request.id, -1, "back") }; true }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        // Clamped to the list: with 3 items, down at index 2 stays 2 and up at 0
                        // stays 0.
                        selected = (selected + if (code == KeyEvent.KEYCODE_DPAD_UP) -1 else 1).coerceIn(0, request.items.lastIndex)
                        current.listView.setItemChecked(selected, true)
                        current.listView.setSelection(selected)
                    }
                    true
                }
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) enterDown = true
                    // A held Enter sends "long" once and leaves the dialog open, and longFired
                    // keeps the later key-up from also sending "enter".
                    if (event.action == KeyEvent.ACTION_DOWN && event.isLongPress &&
                        request.longPress && enterDown && !longFired
                    ) { longFired = true; choose(request.id, selected, "long") }
                    if (event.action == KeyEvent.ACTION_UP) {
                        if (!event.isCanceled && !longFired && enterDown) {
                            val index = selected
                            dismiss()
                            choose(request.id, index, "enter")
                        }
                        // Reset on every key-up so the next press starts fresh.
                        longFired = false; enterDown = false
                    }
                    true
                }
                else -> false
            }
        }
        current.show()
        // Row 0 is checked and focused after show, matching selected = 0, so D-pad moves start
        // from the first row.
        current.listView.setItemChecked(0, true)
        current.listView.setSelection(0)
        current.listView.requestFocus()
    }
}

/**
 * Yields null on any failure: input over 192000 chars, a missing id, or items outside 1..500. Each
 * item is cut to 1000 chars.
 */
internal fun lampaTvSelectRequest(raw: String): LampaTvSelectRequest? = runCatching {
    require(raw.length <= 192_000)
    val json = JSONObject(raw)
    val values = json.getJSONArray("items")
    require(values.length() in 1..500)
    LampaTvSelectRequest(
        json.getInt("id"),
        json.optString("title", "Источники"),
        List(values.length()) { values.getString(it).take(1000) },
        json.optBoolean("longPress"),
    )
}.getOrNull()
