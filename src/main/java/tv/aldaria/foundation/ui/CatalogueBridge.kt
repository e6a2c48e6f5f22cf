/*
 * Receives strings from page script, drops oversized ones on the calling thread, and hands the
 * rest to LampaCinemaAccess or LampaMemory on the main thread. Only catalogue data also requires
 * that this bridge's WebView still be the current one.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class CatalogueBridge(
    private val browser: WebView,
    private val context: Context,
    private val profile: ViewerKind,
    private val web: MutableState<WebView?>
) {
    @JavascriptInterface
    fun catalogue(raw: String) {
        if (raw.length <= 192000) browser.post {
            if (web.value === browser) {
                LampaCinemaAccess.receive(context, profile, raw)
            }
        }
    }

    @JavascriptInterface
    fun save(raw: String) {
        if (raw.length > 16000) return
        Handler(Looper.getMainLooper()).post {
            LampaMemory.receive(context, profile, raw)
        }
    }
}
