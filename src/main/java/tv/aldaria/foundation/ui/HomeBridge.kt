/*
 * Lets page script ask to leave the cinema screen. The call arrives on a WebView background thread
 * and is moved to the UI thread with browser.post. leaveCinema then gets the shared fullscreen,
 * container, callback and back-action state this bridge was built with.
 */
package tv.aldaria.foundation.ui

import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicBoolean

internal class HomeBridge(
    private val browser: WebView,
    private val alive: AtomicBoolean,
    private val web: MutableState<WebView?>,
    private val leaving: AtomicBoolean,
    private val fullscreen: MutableState<View?>,
    private val container: MutableState<FrameLayout?>,
    private val fullscreenCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    private val currentBack: State<() -> Unit>
) {
    @JavascriptInterface
    fun home() {
        browser.post {
            // A call from a replaced WebView, or after alive is cleared, is ignored, so a stale
            // page cannot close the current screen.
            if (web.value === browser && alive.get()) {
                leaveCinema(leaving, alive, fullscreen, container, fullscreenCallback, web, currentBack)
            }
        }
    }
}
