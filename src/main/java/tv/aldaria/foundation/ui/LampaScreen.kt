/*
 * Hosts a bundled web app in a WebView inside a Compose screen, adding a top panel, a text-entry
 * dialog, a playback chooser and a native player around it. The page is served from app assets and
 * talks back through five JavaScript bridge objects, which share the composable's MutableState
 * holders and two AtomicBoolean gates. The app drives the page by injecting JavaScript for remote
 * playback commands, back presses, keyboard input, progress and flushes. Leaving goes through
 * leaveCinema, which waits for the page to flush before calling onBack. Reloading swaps in a new
 * WebView by bumping the key around the AndroidView.
 */
package tv.aldaria.foundation.ui

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent.KEYCODE_INFO
import android.view.KeyEvent.KEYCODE_MENU
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.webkit.WebViewAssetLoader
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * resumeLast takes the card from LampaMemory.unfinished instead of initialCard, and childApproved
 * is both a gate for the child profile and a flag passed to the page.
 */
@Composable
fun A4LampaScreen(
    onBack: () -> Unit,
    resumeLast: Boolean = false,
    initialQuery: String = "",
    initialCard: String = "",
    recommendationUrl: String = "",
    childApproved: Boolean = false,
) {
    val context = LocalContext.current
    // kind is captured once, so the bridges and the URL keep the profile the screen opened with,
    // while the child check below reads the active profile again on every recomposition.
    val kind = remember { AiProfiles.active(context) }
    val currentBack = rememberUpdatedState(onBack)
    // The leading ampersand lets this be appended to a query; when it is the only parameter it is
    // stripped, so "&scheme=night" becomes "scheme=night".
    val schemeParam = if (nightTheme()) "&scheme=night" else "&scheme=graphite"
    if (AiProfiles.active(context) == ViewerKind.CHILD) {
        // A card that fails to parse, or any exception from ChildCinema, counts as not approved,
        // so both the flag and the card check must pass.
        val approved = childApproved && runCatching { ChildCinema.approved(context, JSONObject(initialCard)) }.getOrDefault(false)
        // Returning here skips every remember call below, so a refused child profile never creates
        // a WebView or any bridge.
        if (!approved) {
            Column(Modifier.fillMaxSize().padding(24.dp)) {
                TvActionButton("На главную", onClick = onBack)
                Text("Lampa доступна во взрослом профиле. Детский список фильмов требует отдельной настройки.")
            }
            BackHandler(onBack = onBack)
            return
        }
    }
    val keyboardState = remember { mutableStateOf(false) }
    var keyboardVisible by keyboardState
    val keyboardTextState = remember { mutableStateOf("") }
    var keyboardText by keyboardTextState
    // A one-slot array lets the factory store the dialog it creates and lets the lifecycle
    // observer and teardown reach it, without the write causing a recomposition.
    val tvSelectDialog = remember { arrayOfNulls<LampaTvSelectDialog>(1) }
    // These holders are passed whole to the bridges and helpers, so writes made there update the
    // same state this composable reads.
    val webState = remember { mutableStateOf<WebView?>(null) }
    var web by webState
    val pendingState = remember { mutableStateOf<LampaNativePlayback?>(null) }
    var pendingPlayback by pendingState
    val nativeState = remember { mutableStateOf<LampaNativePlayback?>(null) }
    var nativePlayback by nativeState
    // Remote commands are accepted only while no native player is open. Each one is turned into
    // JavaScript on the page's first video element.
    if (nativePlayback == null) {
        YulaPlaybackReceiver { command ->
            val browser = web ?: return@YulaPlaybackReceiver "Lampa ещё загружается"
            if (command.kind != "PLAY" && command.kind != "PAUSE" && command.kind != "SEEK") {
                return@YulaPlaybackReceiver "Эта команда недоступна в Lampa"
            }
            val action = when (command.kind) {
                "PLAY" -> "v.play();"
                "PAUSE" -> "v.pause();"
                else -> "if(isFinite(v.duration))v.currentTime=Math.max(0,Math.min(v.duration,v.currentTime+${command.value}));"
            }
            // The script's result is discarded, so the success message is returned even when the
            // page has no video element.
            browser.evaluateJavascript(
                "(function(){var v=document.querySelector('video');if(v){${action}return true;}return false;})();",
                null,
            )
            "Команда отправлена видеоплееру Lampa"
        }
    }
    val customViewState = remember { mutableStateOf<View?>(null) }
    var customView by customViewState
    val customCallbackState = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    var customCallback by customCallbackState
    val containerState = remember { mutableStateOf<FrameLayout?>(null) }
    var container by containerState
    var dialogError by remember { mutableStateOf<String?>(null) }
    var reloadTick by remember { mutableIntStateOf(0) }
    // The panel starts visible and hides itself after the timeout below.
    val panelState = remember { mutableStateOf(true) }
    var panelVisible by panelState
    var panelTick by remember { mutableIntStateOf(0) }
    // This counter only re-runs the focus effect when Menu or Info is pressed while the panel is
    // already visible.
    var panelFocus by remember { mutableIntStateOf(0) }
    val closeFocus = remember { FocusRequester() }
    // The AndroidView factory reads this when it runs again after a reload, so it sees the current
    // panel state rather than the value from the first composition.
    val panelShown by rememberUpdatedState(panelVisible)
    // When the native player closes, one frame is awaited so the frame is visible again before the
    // WebView takes focus, unless the panel owns focus.
    LaunchedEffect(nativePlayback) {
        if (nativePlayback != null) return@LaunchedEffect
        withFrameNanos {}
        if (!panelVisible) web?.requestFocus()
    }
    // While the panel shows, the WebView cannot take focus. The close button is retried for up to
    // six frames because it may not be attached yet. In the compact layout no button carries
    // closeFocus, so all six attempts fail.
    LaunchedEffect(panelVisible, reloadTick, panelFocus) {
        if (panelVisible) {
            container?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            web?.clearFocus()
            repeat(6) {
                withFrameNanos {}
                if (runCatching { closeFocus.requestFocus() }.isSuccess) return@LaunchedEffect
            }
        } else {
            container?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            web?.requestFocus()
        }
    }
    // Every panelTick change restarts this effect, so each key press extends the timeout: a press
    // at 3.5 s hides the panel at 7.5 s.
    LaunchedEffect(panelVisible, panelTick) {
        if (panelVisible) {
            delay(4000)
            panelVisible = false
        }
    }
    // Set while the page is not ready or the screen is already being left; cleared when no page
    // can load at all.
    val leaving = remember { AtomicBoolean(true) }
    // Becomes true in onPageFinished or when no page can load, and the finish step calls back only
    // when it is true.
    val active = remember { AtomicBoolean(false) }

    fun closeVideo() = closeVideo(customViewState, containerState, customCallbackState, webState)

    // web is cleared first, so callbacks that compare web === browser stop acting before teardown.
    // Any exception silently ends the remaining steps instead of propagating.
    fun disposeBrowser() {
        keyboardVisible = false
        tvSelectDialog[0]?.dismiss()
        pendingPlayback = null
        val browser = web
        web = null
        runCatching {
            browser?.stopLoading()
            browser?.removeJavascriptInterface("Artury4SelectRemote")
            browser?.removeJavascriptInterface("Artury4Playback")
            browser?.removeJavascriptInterface("Artury4Host")
            browser?.removeJavascriptInterface("Artury4Memory")
            browser?.removeJavascriptInterface("Artury4Keyboard")
            browser?.webChromeClient = null
            browser?.webViewClient = WebViewClient()
            (browser?.parent as? ViewGroup)?.removeView(browser)
            browser?.destroy()
        }
    }

    // The new reloadTick changes the key around the AndroidView, so its factory runs again with a
    // fresh WebView. The panel is reopened and its timer restarted.
    fun reloadCinema() {
        dialogError = null
        disposeBrowser()
        container?.removeAllViews()
        reloadTick += 1
        panelVisible = true
        panelTick += 1
    }

    fun leaveCinema() = leaveCinema(leaving, active, customViewState, containerState, customCallbackState, webState, currentBack)

    // Back hides the panel first, then leaves fullscreen video, and otherwise hands the press to
    // the page's back controller once the page reports ready. This handler never calls onBack
    // itself.
    BackHandler {
        when {
            panelVisible -> panelVisible = false
            customView != null -> closeVideo()
            else -> web?.evaluateJavascript("if(window.Lampa && window.appready){Lampa.Controller.back();}", null)
        }
    }
    // When the context is not a LifecycleOwner, no observer is registered and ON_STOP/ON_START are
    // not handled.
    val activityOwner = context as? LifecycleOwner
    val stopFlushLifecycle = activityOwner?.lifecycle
    DisposableEffect(stopFlushLifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // On stop the select dialog is cancelled, the page is asked to flush and every
                // media element is paused, and only then is the WebView paused.
                Lifecycle.Event.ON_STOP -> {
                    tvSelectDialog[0]?.dialog?.cancel()
                    web?.evaluateJavascript(
                        "if(window.artury4Flush)artury4Flush();document.querySelectorAll('video,audio').forEach(function(v){v.pause();});",
                        null,
                    )
                    web?.onPause()
                }
                Lifecycle.Event.ON_START -> {
                    web?.onResume()
                }
                else -> Unit
            }
        }
        stopFlushLifecycle?.addObserver(observer)
        // Setting leaving makes any later leaveCinema call return at once. The WebView itself is
        // destroyed in the AndroidView's onRelease.
        onDispose {
            leaving.set(true)
            stopFlushLifecycle?.removeObserver(observer)
            closeVideo()
            tvSelectDialog[0]?.dismiss()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF1D1F20))
            .onPreviewKeyEvent { event ->
                val code = event.nativeKeyEvent.keyCode
                when {
                    code == KEYCODE_MENU || code == KEYCODE_INFO -> {
                        if (event.type == KeyEventType.KeyUp) {
                            panelVisible = true
                            panelTick += 1
                            panelFocus += 1
                        }
                        true
                    }
                    panelVisible && event.type == KeyEventType.KeyDown -> {
                        panelTick += 1
                        false
                    }
                    else -> false
                }
            },
    ) {
        key(reloadTick) {
            AndroidView(
                factory = factory@{ viewContext ->
                    val frame = object : FrameLayout(viewContext) {
                        // This mirrors the Compose preview handler for key events dispatched into
                        // the frame at the View level.
                        override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
                            if (event.keyCode == KEYCODE_MENU || event.keyCode == KEYCODE_INFO) {
                                if (event.action == android.view.KeyEvent.ACTION_UP) {
                                    panelVisible = true
                                    panelTick += 1
                                    panelFocus += 1
                                }
                                return true
                            }
                            if (panelVisible && event.action == android.view.KeyEvent.ACTION_DOWN) panelTick += 1
                            return super.dispatchKeyEvent(event)
                        }
                    }
                    // The effects, closeVideo and onRelease reach the frame through this holder.
                    container = frame
                    frame.descendantFocusability =
                        if (panelShown) ViewGroup.FOCUS_BLOCK_DESCENDANTS else ViewGroup.FOCUS_AFTER_DESCENDANTS
                    // If the WebView cannot be created, the panel shows the error and both gates
                    // are opened. leaveCinema then finds no browser and calls onBack at once.
                    val browser = try {
                        WebView(viewContext)
                    } catch (e: Exception) {
                        AppDiagnostics.record("Создание WebView Lampa", e)
                        dialogError = "Не удалось запустить веб-плеер. Проверьте Android System WebView на устройстве."
                        leaving.set(false)
                        active.set(true)
                        panelVisible = true
                        panelTick += 1
                        return@factory frame
                    }
                    web = browser
                    // The native select dialog exists only on non-touch devices. Its callback
                    // ignores choices once a reload has replaced this browser, and
                    // JSONObject.quote turns the action into a JavaScript string literal.
                    if (!touchDevice(viewContext)) {
                        val dialog = LampaTvSelectDialog(viewContext) { id, index, action ->
                            if (web === browser) {
                                browser.evaluateJavascript(
                                    "if(window.Lampa&&Lampa.Select&&Lampa.Select.nativeChoice)Lampa.Select.nativeChoice(" +
                                        id + "," + index + "," + JSONObject.quote(action) + ");",
                                    null,
                                )
                            }
                        }
                        tvSelectDialog[0] = dialog
                        // Each bridge gets the browser plus the holders it needs. disposeBrowser
                        // removes them under these same names.
                        browser.addJavascriptInterface(TvSelectBridge(browser, active, webState, panelState, dialog), "Artury4SelectRemote")
                    }
                    browser.addJavascriptInterface(HomeBridge(browser, active, webState, leaving, customViewState, containerState, customCallbackState, currentBack), "Artury4Host")
                    browser.addJavascriptInterface(PlaybackBridge(browser, active, webState, nativeState, pendingState, customViewState, containerState, customCallbackState, panelState), "Artury4Playback")
                    browser.addJavascriptInterface(RequestBridge(browser, webState, keyboardTextState, keyboardState), "Artury4Keyboard")
                    browser.addJavascriptInterface(CatalogueBridge(browser, context, kind, webState), "Artury4Memory")
                    browser.setBackgroundColor(android.graphics.Color.rgb(29, 31, 32))
                    browser.settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        if (touchDevice(context)) {
                            useWideViewPort = true
                            loadWithOverviewMode = true
                        }
                        mediaPlaybackRequiresUserGesture = false
                        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        allowFileAccess = false
                        allowContentAccess = false
                        javaScriptCanOpenWindowsAutomatically = false
                        setSupportMultipleWindows(false)
                    }
                    // The page and its bridge script are the app's assets, served under the
                    // appassets host that the URLs below name.
                    val assets = WebViewAssetLoader.Builder().addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(viewContext)).build()
                    // Requests the asset loader recognises are answered from assets; any other
                    // request gets null and loads normally.
                    browser.webViewClient = object : WebViewClient() {
                        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
                            request?.url?.let(assets::shouldInterceptRequest)

                        // Callbacks from a replaced WebView are ignored. The current one opens the
                        // leaving gate and sets active, which leaveCinema needs in order to
                        // finish.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            if (view !== web) return
                            leaving.set(false)
                            active.set(true)
                        }
                    }
                    browser.webChromeClient = object : WebChromeClient() {
                        // Only one fullscreen view is held at a time. A second request, or a null
                        // view, is refused at once through its callback, and the WebView is hidden
                        // while the fullscreen view covers the frame.
                        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                            if (customView != null || view == null) {
                                callback?.onCustomViewHidden()
                                return
                            }
                            customView = view
                            customCallback = callback
                            frame.addView(view, FrameLayout.LayoutParams(-1, -1))
                            browser.visibility = View.INVISIBLE
                        }

                        override fun onHideCustomView() {
                            closeVideo()
                        }
                    }
                    frame.addView(browser, FrameLayout.LayoutParams(-1, -1))
                    // With resumeLast, a missing unfinished entry gives an empty card, which then
                    // takes the plain-page path below.
                    val card = if (resumeLast) {
                        LampaMemory.unfinished(context, kind)?.toString() ?: ""
                    } else {
                        initialCard
                    }
                    // A card loads only when it parses as JSON with a non-blank id, for example
                    // ...index.html?card=<encoded>&profile=CHILD&child=1&scheme=night.
                    if (card.isNotBlank()) {
                        val hasId = runCatching { JSONObject(card).optString("id").isNotBlank() }.getOrDefault(false)
                        if (hasId) {
                            browser.loadUrl(
                                "https://appassets.androidplatform.net/lampa/index.html?card=" + Uri.encode(card) +
                                    "&profile=" + kind.name + (if (childApproved) "&child=1" else "") +
                                    (if (resumeLast) "&resume=1" else "") + schemeParam
                            )
                            return@factory frame
                        }
                    }
                    // An invalid initialCard shows an error and loads no page. The gates are
                    // opened by hand so the Close button still works.
                    if (initialCard.isNotBlank()) {
                        dialogError = "У фильма нет корректного ID. Вернитесь к подборке и выберите фильм снова."
                        leaving.set(false)
                        active.set(true)
                    } else {
                        browser.loadUrl("https://appassets.androidplatform.net/lampa/index.html?" + schemeParam.removePrefix("&"))
                    }
                    frame
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { frame ->
                    if (container === frame) {
                        closeVideo()
                        disposeBrowser()
                        container = null
                    }
                    frame.removeAllViews()
                },
                update = { frame ->
                    frame.visibility = if (nativePlayback == null) View.VISIBLE else View.INVISIBLE
                },
            )
        }
        // Each edit is written into the page's recorded input node, followed by input and change
        // events. Submitting hides the dialog and sends an Enter keyup to the same node, if it is
        // still in the document.
        if (keyboardVisible) {
            A4KeyboardDialog(
                keyboardText,
                { value ->
                    keyboardText = value
                    web?.evaluateJavascript(
                        "(function(){var n=window.a4InputNode;if(n&&document.contains(n)){n.value=" + JSONObject.quote(value) +
                            ";n.dispatchEvent(new Event('input',{bubbles:true}));n.dispatchEvent(new Event('change',{bubbles:true}));}})();",
                        null,
                    )
                },
                {
                    keyboardVisible = false
                    web?.evaluateJavascript(
                        "(function(){var n=window.a4InputNode;if(n&&document.contains(n))n.dispatchEvent(new KeyboardEvent('keyup',{key:'Enter',keyCode:13,which:13,bubbles:true}));})();",
                        null,
                    )
                },
            )
        }
        // The "⋯" button appears only on a touch UI, while no native player is open and the panel
        // is hidden.
        val touch = if (nativePlayback == null) touchUi() else false
        if (touch && !panelVisible) {
            TvActionButton(
                "⋯",
                Modifier.align(Alignment.TopEnd).padding(8.dp),
                onClick = {
                    panelVisible = true
                    panelTick += 1
                },
            )
        }
        if (nativePlayback == null && panelVisible) {
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Color(0xEE11151D))
                    .padding(10.dp)
            ) {
                // Compact means a touch UI narrower than 650 dp, so a 411 dp phone gets the
                // stacked layout.
                val compact = touchUi() && LocalConfiguration.current.screenWidthDp < 650
                if (compact) {
                    BrandLogo(Modifier, 16)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TvActionButton("Закрыть", Modifier.weight(1f), onClick = { leaveCinema() })
                        TvActionButton(
                            "Перезапуск",
                            Modifier.weight(1f),
                            onClick = {
                                closeVideo()
                                reloadCinema()
                            },
                        )
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BrandLogo(Modifier.weight(1f), 18)
                        // Only this wide-layout button carries closeFocus, which the panel focus
                        // effect targets.
                        TvActionButton("Закрыть Lampa", Modifier.focusRequester(closeFocus), onClick = { leaveCinema() })
                        TvActionButton(
                            "Перезагрузить Lampa",
                            onClick = {
                                closeVideo()
                                reloadCinema()
                            },
                        )
                    }
                }
                dialogError?.let { Text(it, color = Color.White) }
            }
        }
        // The lambdas in order are: open the native player, let the page play in the browser,
        // cancel playback on the page and refocus it, and clear the pending choice.
        LampaPlaybackChooser(
            pendingPlayback,
            { nativePlayback = it },
            { web?.evaluateJavascript("if(window.artury4WebPlayback)window.artury4WebPlayback();", null) },
            {
                web?.evaluateJavascript("if(window.artury4CancelPlayback)window.artury4CancelPlayback();", null)
                web?.requestFocus()
            },
            { pendingPlayback = null },
        )
        nativePlayback?.let { playback ->
            key(playback) {
                // key(playback) rebuilds the player for each new playback. Progress goes back to
                // the page in whole seconds by integer division, so 95500 becomes 95.
                CinemaPlayer(
                    playback.movie,
                    playback.movie.streams,
                    { nativePlayback = null },
                    playback.position,
                ) { position, duration, ended ->
                    web?.evaluateJavascript(
                        "if(window.artury4NativeProgress)window.artury4NativeProgress(" +
                            position / 1000L + "," + duration / 1000L + "," + ended + ");",
                        null,
                    )
                }
            }
        }
    }
}

/**
 * Ends a WebChromeClient fullscreen view. The holders are cleared before the callback runs, so a
 * nested call made while it runs finds nothing to remove. The WebView is then made visible again.
 */
internal fun closeVideo(
    fullscreen: MutableState<View?>,
    container: MutableState<FrameLayout?>,
    fullscreenCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    web: MutableState<WebView?>,
) {
    fullscreen.value?.let { view -> container.value?.removeView(view) }
    fullscreen.value = null
    val callback = fullscreenCallback.value
    fullscreenCallback.value = null
    runCatching { callback?.onCustomViewHidden() }
    web.value?.visibility = View.VISIBLE
}

/**
 * Leaves the screen only after the page has a chance to flush. The compareAndSet lets just one
 * leave proceed, and only after the page has finished loading.
 */
internal fun leaveCinema(
    leaving: AtomicBoolean,
    alive: AtomicBoolean,
    fullscreen: MutableState<View?>,
    container: MutableState<FrameLayout?>,
    fullscreenCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    web: MutableState<WebView?>,
    currentBack: State<() -> Unit>,
) {
    if (!leaving.compareAndSet(false, true)) return
    // finish can be reached from the 350 ms timer, from the JavaScript result or from a failure.
    // done makes only the first of these act, and only while alive is true.
    var done = false
    val handler = Handler(Looper.getMainLooper())
    val finish = Runnable {
        if (!done && alive.get()) {
            done = true
            closeVideo(fullscreen, container, fullscreenCallback, web)
            currentBack.value()
        }
    }
    handler.postDelayed(finish, 350L)
    val browser = web.value
    // With no browser there is nothing to flush, so the screen is left at once.
    if (browser == null) {
        finish.run()
        return
    }
    runCatching {
        browser.evaluateJavascript("if(window.artury4Flush)artury4Flush();") {
            handler.removeCallbacks(finish)
            finish.run()
        }
    }.onFailure { finish.run() }
}
