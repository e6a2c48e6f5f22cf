/*
 * Robolectric Compose tests that drive the cinema screens by clicks and text lookups, then check
 * the outcome in stores, WebView shadows, the media player's state or the intents the activity
 * started. Before each test, the device is prepared, the night consent is cleared, and a local
 * HTTP server starts that answers every path with one HLS playlist. After each test, the server
 * stops and the stores restart. The helpers walk the activity's view tree to find the PlayerView
 * and WebView that Compose hosts, and poll the semantics tree for text. The `advance` helper moves
 * both the Compose clock and the main looper, so posted and delayed work can run between polls.
 */
package tv.aldaria.foundation

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.aldaria.foundation.ui.A4CinemaEntryScreen
import tv.aldaria.foundation.ui.A4ContinueCinemaScreen
import tv.aldaria.foundation.ui.A4NativeCinemaScreen
import tv.aldaria.foundation.ui.DeviceKind
import tv.aldaria.foundation.ui.DeviceMode
import tv.aldaria.foundation.ui.A4LampaScreen
import tv.aldaria.foundation.ui.AiProfiles
import tv.aldaria.foundation.ui.ChildCinema
import tv.aldaria.foundation.ui.ChildCinemaManager
import tv.aldaria.foundation.ui.ChildCinemaScreen
import tv.aldaria.foundation.ui.ChildSection
import tv.aldaria.foundation.ui.CinemaDestination
import tv.aldaria.foundation.ui.CinemaEntryPreferences
import tv.aldaria.foundation.ui.CinemaEntrySettings
import tv.aldaria.foundation.ui.CinemaMovie
import tv.aldaria.foundation.ui.CinemaPortalApps
import tv.aldaria.foundation.ui.CinemaStore
import tv.aldaria.foundation.ui.CinemaStream
import tv.aldaria.foundation.ui.LampaMemory
import tv.aldaria.foundation.ui.NativeCinemaMemory
import tv.aldaria.foundation.ui.NightCinemaConsent
import tv.aldaria.foundation.ui.ResumeMovieCard
import tv.aldaria.foundation.ui.ViewerKind
import tv.aldaria.foundation.ui.movieJson
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The cinema screens driven as a user would, over stand-ins and a video served on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class CinemaScreensTest {
    /**
     * Hosts every screen in a plain ComponentActivity, whose decor view, key dispatch and shadowed
     * started intents the tests inspect.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Created in start and stopped in stop, so streamUrl is only valid while a test runs.
     */
    private lateinit var video: HttpServer

    @Before fun start() {
        prepareDevice(context)
        // The night consent lasts for the process, which here runs all the tests.
        NightCinemaConsent.accepted = false
        // An HLS playlist whose segment never arrives, so the built-in player stays preparing.
        video = HttpServer.create(InetSocketAddress(System.getProperty("stubs.address", "127.0.0.1"), 0), 8)
        // A cached pool lets a playlist request be answered while other handler threads sit in
        // their 20-second sleep.
        video.executor = java.util.concurrent.Executors.newCachedThreadPool()
        // Paths that are not playlists, such as the seg0.ts segment, sleep for 20 seconds and then
        // receive the playlist text too.
        video.createContext("/") { ex ->
            if (!ex.requestURI.path.endsWith(".m3u8")) Thread.sleep(20_000)
            // Describes one 4-second segment addressed relative to the playlist, and ENDLIST marks
            // it as a finished, non-live stream.
            val body = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg0.ts\n#EXT-X-ENDLIST\n".toByteArray()
            // The Content-Length header is set to the exact body size before the body is written
            // and closed.
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        video.start()
    }

    /**
     * stop(0) closes the server without waiting for exchanges still sleeping.
     */
    @After fun stop() { video.stop(0); restartStores() }

    /**
     * Built from the bound address, so it matches whatever host and free port the server got. It
     * is used both as the stream and as the expected value in assertions.
     */
    private val streamUrl get() = "http://${video.address.address.hostAddress}:${video.address.port}/film/index.m3u8"
    /**
     * A film with a single 1080 stream that points at the local server, used by the continue test.
     */
    private fun directMovie() = CinemaMovie("direct:film", "direct", "Домашний фильм", year = "2021", streams = listOf(CinemaStream(streamUrl, 1080, label = "Домашний поток")))

    /**
     * Depth-first list of the root and all its descendants. Any view that is not a ViewGroup
     * contributes only itself.
     */
    private fun views(root: View = rule.activity.window.decorView): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Lets the clock run, as on a device: delayed work of the player and of the page's bridges comes due. */
    private fun advance() { rule.mainClock.advanceTimeBy(100); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }

    /**
     * Null when no PlayerView is present yet or when it has no player attached.
     */
    private fun player(): Player? = views().filterIsInstance<PlayerView>().firstOrNull()?.player
    private fun web(): WebView? = views().filterIsInstance<WebView>().firstOrNull()
    /**
     * Polls until some semantics node's text contains the value. On failure it prints every root's
     * texts before returning false, so the callers' assertTrue shows what was on screen.
     */
    private fun text(value: String) = waitFor { rule.onAllNodes(hasText(value, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        .also { found -> if (!found) println("NOT FOUND $value in " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().joinToString { dumpTexts(it) }) }

    /**
     * Joins a node's Text entries with those of its children, recursively. Nodes without a Text
     * property add nothing.
     */
    private fun dumpTexts(node: androidx.compose.ui.semantics.SemanticsNode): String =
        (node.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.joinToString().orEmpty() + " " + node.children.joinToString(" ") { dumpTexts(it) }).trim()

    // The chooser opens the night catalogue, which asks for consent and then searches.
    @Test fun chooserOpensNightCatalogueSearch() {
        rule.setContent { A4CinemaEntryScreen(onBack = {}, initialQuery = "Северный ветер") }
        // The night catalogue is reached by content description. Because start clears the consent,
        // the consent step appears in every test.
        rule.onNodeWithContentDescription("Ночь").performClick()
        rule.onNodeWithText("Перейти").performClick()
        assertTrue(text("Поиск: Северный ветер"))
        assertTrue(text("Северный ветер: Хроники"))
    }

    // On a phone, the mobile grid switches sections and lists the section's titles.
    @Test fun mobileCatalogueSwitchesSection() {
        // The device kind is set before setContent, so the screen composes in its phone layout
        // from the start.
        DeviceMode.set(context, DeviceKind.PHONE)
        rule.setContent { A4NativeCinemaScreen(onBack = {}) }
        rule.onNodeWithText("Перейти").performClick()
        // Scrolls the tagged grid until the section exists, since a lazy grid composes no nodes
        // for items off screen.
        rule.onNode(hasTestTag("night_mobile_grid")).performScrollToNode(hasText("Сериалы"))
        // Requiring a click action picks the section control rather than other nodes with the same
        // text.
        rule.onNode(hasText("Сериалы") and hasClickAction()).performClick()
        assertTrue(text("2022 · Сериал"))
    }

    // A catalogue film's details find its streams; one starts in the built-in player.
    @Test fun detailsStartBuiltInPlayer() {
        rule.setContent { A4NativeCinemaScreen(onBack = {}) }
        rule.onNodeWithText("Перейти").performClick()
        assertTrue(text("Серебряная река"))
        // Several clickable nodes can show the title, so the first one is taken.
        rule.onAllNodes(hasText("Серебряная река") and hasClickAction()).onFirst().performClick()
        // Each poll advances the clocks for up to 40 seconds so the stream lookup can finish. If
        // it fails, text("DUMP") is only called to print the screen's texts.
        assertTrue(waitFor(40_000) { advance(); rule.onAllNodes(hasText("Смотреть")).fetchSemanticsNodes().isNotEmpty() }.also { if (!it) text("DUMP") })
        // Stream rows are the clickable nodes whose text contains " · ", and the last one is
        // started.
        rule.onAllNodes(hasClickAction() and hasText(" · ", substring = true)).onLast().performClick()
        // BUFFERING is the expected end state, because the segment request is held back by the
        // server's sleep.
        assertTrue(waitFor { advance(); player()?.playbackState == Player.STATE_BUFFERING })
    }

    // A card that asks for Lampa opens the Lampa page with that card.
    @Test fun cardOpensLampaWithIt() {
        // The a4_open_backend field set to "lampa" is what routes this card to the Lampa page.
        val card = JSONObject().put("id", 603).put("title", "Матрица").put("a4_open_backend", "lampa")
        rule.setContent { A4CinemaEntryScreen(onBack = {}, initialCard = card.toString()) }
        assertTrue(waitFor { web() != null })
        // Robolectric's WebView does not load pages, so the test reads the URL the screen asked it
        // to load.
        val url = android.net.Uri.parse(shadowOf(web()!!).lastLoadedUrl)
        // The card travels as JSON in the card query parameter, and its id survives the trip.
        assertEquals(603, JSONObject(url.getQueryParameter("card")!!).getInt("id"))
        assertEquals("ADULT", url.getQueryParameter("profile"))
    }

    // The sources panel switches a catalogue off and removes an added library.
    @Test fun sourcesPanelEnablesAndRemoves() {
        val store = CinemaStore(context)
        store.add("Моя медиатека", "m3u", "http://lib.example/list.m3u")
        rule.setContent { A4NativeCinemaScreen(onBack = {}) }
        rule.onNodeWithText("Перейти").performClick()
        rule.onNodeWithText("Настройки").performClick()
        // Clicking the Cinemeta row switches that catalogue off. The store is read right after the
        // click, with no wait.
        rule.onNode(hasText("Cinemeta", substring = true) and hasClickAction()).performClick()
        assertFalse(store.sources().first { it.id == "night_cinemeta" }.enabled)
        // onNode needs exactly one match, so the added library must be the only row offering
        // removal.
        rule.onNode(hasText("Удалить")).performClick()
        // Polled with waitFor, so the removal may land after the click returns.
        assertTrue(waitFor { store.sources().none { it.name == "Моя медиатека" } })
    }

    // "continue" finds the unfinished native film and resumes it in the player.
    @Test fun continueResumesNativeFilm() {
        val movie = directMovie()
        val store = CinemaStore(context)
        // Both the store and NativeCinemaMemory record the same position of one minute into a
        // ten-minute film, in milliseconds.
        store.save(movie, movie.streams.first(), 60_000, true, 600_000)
        NativeCinemaMemory.save(context, ViewerKind.ADULT, movie, movie.streams.first(), 60_000, 600_000, false)
        rule.setContent { A4ContinueCinemaScreen {} }
        assertTrue(waitFor { player() != null })
        // The player resumes the saved stream: its current item's URI equals the local stream URL.
        assertEquals(streamUrl, player()!!.currentMediaItem?.localConfiguration?.uri.toString())
    }

    // The home resume card shows the film and the minutes left.
    @Test fun resumeCardShowsProgress() {
        // Position and duration are in seconds here: 3000 − 600 = 2400 seconds, which is the 40
        // minutes asserted below.
        val card = JSONObject().put("title", "Долгий фильм").put("a4_position", 600.0).put("a4_duration", 3000.0)
        rule.setContent { ResumeMovieCard(card, Modifier) {} }
        assertTrue(text("Долгий фильм"))
        assertTrue(text("40 мин"))
    }

    // The Lampa page is served from the app's assets, and its memory bridge writes history.
    @Test fun lampaServesPageAndSavesHistory() {
        var closed = false
        val card = JSONObject().put("id", 603).put("title", "Матрица").put("source", "tmdb")
        rule.setContent { A4LampaScreen(onBack = { closed = true }, initialCard = card.toString()) }
        assertTrue(waitFor { web() != null })
        val browser = web()!!
        val url = shadowOf(browser).lastLoadedUrl
        // The page is addressed under appassets.androidplatform.net, the domain that
        // WebViewAssetLoader serves app assets from.
        assertTrue(url.startsWith("https://appassets.androidplatform.net/lampa/index.html?card="))
        val client = shadowOf(browser).webViewClient
        // A hand-made GET request is passed through the screen's own client, which returns the
        // asset page.
        val page = client.shouldInterceptRequest(browser, request(url))
        assertTrue(page!!.data.bufferedReader().readText().contains("Artury4Playback"))
        // Because the shadow WebView runs no page, the page load is finished by hand.
        client.onPageFinished(browser, url)
        // The bridge is reached by reflection, since its class is not visible here. save takes one
        // JSON string: position 300 of duration 6000, not completed.
        val memory = shadowOf(browser).getJavascriptInterface("Artury4Memory")
        memory.javaClass.getMethod("save", String::class.java)
            .invoke(memory, JSONObject().put("card", card).put("position", 300).put("duration", 6000).put("completed", false).toString())
        // The saved card becomes the adult profile's unfinished Lampa item.
        assertTrue(waitFor { LampaMemory.unfinished(context, ViewerKind.ADULT)?.optString("title") == "Матрица" })
        val host = shadowOf(browser).getJavascriptInterface("Artury4Host")
        host.javaClass.getMethod("home").invoke(host)
        // home() leads to onBack, and the clocks are advanced while waiting for it.
        assertTrue(waitFor { advance(); closed })
    }

    // A card without an id loads no page; the panel tells why, and its close button still leaves.
    @Test fun lampaCardWithoutIdStillCloses() {
        var closed = false
        rule.setContent { A4LampaScreen(onBack = { closed = true }, initialCard = JSONObject().put("title", "Матрица").toString()) }
        assertTrue(waitFor { web() != null })
        // A MENU key press, both down and up, sent through the activity opens the panel that
        // explains why no page loaded.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { rule.activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_MENU)) }
        assertTrue(text("нет корректного ID"))
        rule.onNode(hasText("Закрыть", substring = true) and hasClickAction()).performClick()
        assertTrue(waitFor { advance(); closed })
    }

    // A video from the page can go to an installed player; the intent is built for it.
    @Test fun lampaVideoOpensInChosenExternalPlayer() {
        // A fake installed player. Its activity and application are marked exported and enabled.
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.player"; name = "org.example.player.Play"; exported = true; enabled = true
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.player"; enabled = true }
            }
            nonLocalizedLabel = "Пример плеер"
        }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(streamUrl), "video/*"), info)
        rule.setContent { A4LampaScreen(onBack = {}) }
        assertTrue(waitFor { web() != null })
        val browser = web()!!
        // Finishing the page load by hand comes before the bridge call below.
        shadowOf(browser).webViewClient.onPageFinished(browser, shadowOf(browser).lastLoadedUrl)
        val playback = shadowOf(browser).getJavascriptInterface("Artury4Playback")
        // Position is given in seconds, and the Referer header comes along in the headers object.
        playback.javaClass.getMethod("open", String::class.java).invoke(playback,
            JSONObject().put("url", streamUrl).put("title", "Матрица").put("position", 90).put("headers", JSONObject().put("Referer", "https://lampa.example/")).toString())
        assertTrue(text("Плеер из системы"))
        rule.onNodeWithText("Плеер из системы").performClick()
        rule.onNodeWithText("Пример плеер").performClick()
        // The screen starts the player for a result, so the result-expecting started activity is
        // read.
        val sent = shadowOf(rule.activity).nextStartedActivityForResult?.intent
        assertNotNull(sent)
        assertEquals(ComponentName("org.example.player", "org.example.player.Play"), sent!!.component)
        assertEquals(streamUrl, sent.dataString)
        // The 90 seconds from the page arrive as 90_000 in the position extra.
        assertEquals(90_000, sent.getIntExtra("position", 0))
        // Headers are passed as a Bundle under "http-header-fields".
        assertEquals("https://lampa.example/", sent.getBundleExtra("http-header-fields")?.getString("Referer"))
    }

    // A TorrServer's torrents are listed, a torrent opens, and a file plays.
    @Test fun torrServerBrowsesAndPlays() {
        // commit writes the server address synchronously, before the screen first reads it.
        context.getSharedPreferences("a4_torrserver", Context.MODE_PRIVATE).edit().putString("server", "http://torrserver.lan").commit()
        rule.setContent { A4CinemaEntryScreen(onBack = {}) }
        rule.onNodeWithText("Торренты · TorrServer").performClick()
        rule.onNodeWithText("Показать раздачи сервера").performClick()
        assertTrue(text("Открыть раздачу · Летний фильм"))
        rule.onNodeWithText("Открыть раздачу · Летний фильм").performClick()
        assertTrue(text("Смотреть · Бонус.mp4"))
        rule.onNodeWithText("Смотреть · Бонус.mp4").performClick()
        assertTrue(text("Бонус.mp4 · Основная"))
    }

    /**
     * A TMDB card marked not adult, with a release date and a genre_ids list holding 16.
     */
    private fun childCard() = JSONObject().put("id", 10191).put("title", "Как приручить дракона").put("source", "tmdb")
        .put("adult", false).put("release_date", "2010-03-18").put("genre_ids", JSONArray().put(16))

    // The parent approves a cartoon, the child finds it in its section, the parent's
    // manager removes it again.
    @Test fun childCatalogueFollowsParentsManager() {
        // The cartoon is approved into the ADVENTURE section before any screen is composed.
        ChildCinema.approve(context, childCard(), ChildSection.ADVENTURE, 6)
        AiProfiles.select(context, ViewerKind.CHILD)
        // Snapshot state, so setting it later recomposes from the child screen to the parent's
        // manager.
        var parent by mutableStateOf(false)
        rule.setContent { if (parent) Column { ChildCinemaManager() } else ChildCinemaScreen(onBack = {}) }
        rule.onNodeWithText("Приключения").performClick()
        assertTrue(text("Как приручить дракона"))
        // The adult profile is selected before the manager is shown.
        AiProfiles.select(context, ViewerKind.ADULT)
        parent = true
        // In the manager, clicking the approved title's entry removes it, which the next line
        // waits for.
        rule.onNode(hasText("Как приручить дракона", substring = true)).performClick()
        assertTrue(waitFor { ChildCinema.all(context).isEmpty() })
    }

    // The cinema preference makes Кино open Lampa directly.
    @Test fun preferenceOpensLampaDirectly() {
        rule.setContent { Column { CinemaEntryPreferences() } }
        rule.onNodeWithText(CinemaDestination.LAMPA.title).performClick()
        // The choice is stored: CinemaEntrySettings reads back LAMPA.
        assertEquals(CinemaDestination.LAMPA, CinemaEntrySettings.read(context))
    }

    // An installed cinema app is added to the list and launched from it.
    @Test fun portalAppIsAddedAndLaunched() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.kino")
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.kino"; name = "org.example.kino.Main"; exported = true; enabled = true
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.kino"; enabled = true }
            }
            nonLocalizedLabel = "Кинотеатр"
        }
        // The generic launcher query lists the app as installable into the portal.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
        // The package-specific launcher intent resolves it when it is opened.
        shadowOf(context.packageManager).addResolveInfoForIntent(launcher, info)
        rule.setContent { Column { CinemaPortalApps() } }
        rule.onNodeWithText("Добавить или убрать приложение").performClick()
        assertTrue(text("+ Кинотеатр"))
        rule.onNodeWithText("+ Кинотеатр").performClick()
        rule.onNodeWithText("Готово").performClick()
        rule.onNodeWithText("Открыть · Кинотеатр").performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        // The started intent may name the app by package or by component, so either is accepted.
        assertEquals("org.example.kino", started?.`package` ?: started?.component?.packageName)
    }

    /**
     * A minimal main-frame GET request with no headers, enough for the client's interception.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
