/*
 * Shows a native selection dialog for a list request from page script and closes it when the page
 * asks. show parses on the calling thread so it can answer false at once; the dialog opens later
 * on the UI thread.
 */
package tv.aldaria.foundation.ui

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

internal class TvSelectBridge(
    private val browser: WebView,
    private val alive: AtomicBoolean,
    private val web: MutableState<WebView?>,
    private val panelVisible: MutableState<Boolean>,
    private val picker: LampaTvSelectDialog
) {
    @JavascriptInterface
    fun show(raw: String): Boolean {
        val request = lampaTvSelectRequest(raw) ?: return false
        browser.post {
            if (web.value !== browser || !alive.get()) return@post
            panelVisible.value = false
            // If showing fails, the dialog is dismissed, the error recorded, and the page asked to
            // use its own list for request.id.
            runCatching { picker.show(request) }.onFailure { error ->
                picker.dismiss()
                AppDiagnostics.record("Список источников Lampa", error)
                browser.evaluateJavascript(
                    "if(window.Lampa&&Lampa.Select&&Lampa.Select.nativeFallback)" +
                        "Lampa.Select.nativeFallback(${request.id});",
                    null
                )
            }
        }
        // True means only that the request parsed; a later failure reaches the page through
        // nativeFallback, not through this value.
        return true
    }

    @JavascriptInterface
    fun closed() {
        browser.post {
            if (web.value === browser) picker.dismiss()
        }
    }
}
