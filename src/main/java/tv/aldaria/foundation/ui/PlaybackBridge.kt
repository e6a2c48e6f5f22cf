/*
 * Accepts playback requests from page script and turns them into a LampaNativePlayback on
 * playbackRequest, after closing any web fullscreen video, hiding the panel and pausing page
 * media. stop clears nativePlayback. Both methods hop to the UI thread with browser.post and act
 * only while this bridge's WebView is current.
 */
package tv.aldaria.foundation.ui

import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

internal class PlaybackBridge(
    private val browser: WebView,
    private val alive: AtomicBoolean,
    private val web: MutableState<WebView?>,
    private val nativePlayback: MutableState<LampaNativePlayback?>,
    private val playbackRequest: MutableState<LampaNativePlayback?>,
    private val fullscreen: MutableState<View?>,
    private val container: MutableState<FrameLayout?>,
    private val fullscreenCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    private val panelVisible: MutableState<Boolean>
) {
    @JavascriptInterface
    fun open(raw: String) {
        // Requests over 192000 characters are dropped here, with no reply to the page.
        if (raw.length > 192000) return
        browser.post {
            // A new request is refused while one is pending or native playback is active, so a
            // repeated call cannot start a second player.
            if (web.value !== browser || !alive.get() ||
                nativePlayback.value != null || playbackRequest.value != null
            ) return@post
            // Any exception from lampaNativePlayback is caught and routed to the failure branch
            // rather than thrown on the UI thread.
            runCatching { lampaNativePlayback(raw) }.onSuccess { playback ->
                closeVideo(fullscreen, container, fullscreenCallback, web)
                panelVisible.value = false
                browser.evaluateJavascript(
                    "document.querySelectorAll('video,audio').forEach(function(v){v.pause();});",
                    null
                )
                // Set last, after the web video is closed and paused, so whatever observes
                // playbackRequest starts from a quiet page.
                playbackRequest.value = playback
            }.onFailure {
                // The page is told to cancel its pending playback and show a notice; each script
                // call is guarded, so it does nothing when that object is absent.
                AppDiagnostics.event("Lampa · некорректный запрос воспроизведения")
                browser.evaluateJavascript(
                    "if(window.artury4CancelPlayback)window.artury4CancelPlayback();" +
                        "if(window.Lampa)Lampa.Noty.show(" +
                        "'Источник не передал готовую ссылку на видео');",
                    null
                )
            }
        }
    }

    @JavascriptInterface
    fun stop() {
        browser.post { if (web.value === browser) nativePlayback.value = null }
    }
}
