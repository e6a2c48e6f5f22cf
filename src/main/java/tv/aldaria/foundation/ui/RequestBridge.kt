/*
 * Opens a native text input prefilled with text sent by page script, on the UI thread and only for
 * the current WebView.
 */
package tv.aldaria.foundation.ui

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class RequestBridge(
    private val browser: WebView,
    private val web: MutableState<WebView?>,
    private val inputValue: MutableState<String>,
    private val inputOpen: MutableState<Boolean>
) {
    @JavascriptInterface
    fun request(raw: String) {
        browser.post {
            if (web.value === browser) {
                // Text is cut to its first 4096 characters; longer input is shortened, not
                // rejected.
                inputValue.value = raw.take(4096)
                inputOpen.value = true
            }
        }
    }
}
