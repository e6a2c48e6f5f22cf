package tv.aldaria.foundation

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.runtime.mutableStateOf
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.aldaria.foundation.ui.A4AiScreen
import tv.aldaria.foundation.ui.AiCatalog
import tv.aldaria.foundation.ui.AiProfiles
import tv.aldaria.foundation.ui.AiReminderReceiver
import tv.aldaria.foundation.ui.CinemaShelf
import tv.aldaria.foundation.ui.EpgHub
import tv.aldaria.foundation.ui.EpgReminders
import tv.aldaria.foundation.ui.PlaylistStore
import tv.aldaria.foundation.ui.RecommendationRefresh
import tv.aldaria.foundation.ui.TvShelfCache
import tv.aldaria.foundation.ui.ViewerKind
import tv.aldaria.foundation.ui.ViewingEvent
import tv.aldaria.foundation.ui.addPlaylist

/** The AI page over a playlist and a guide served on this machine, as MainActivity opens it. */
@RunWith(RobolectricTestRunner::class)
class AiScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val requests = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val zone = TimeZone.getDefault()
    private val now = System.currentTimeMillis()

    @Before
    fun serve() {
        prepareDevice(context)
        // Local noon, so the guide's programmes around now fall on today.
        TimeZone.setDefault(SimpleTimeZone((12 - (now / 3_600_000L) % 24).toInt() * 3_600_000, "Test"))
        server = localServer(requests) { path ->
            when (path) {
                "/list.m3u" -> "#EXTM3U url-tvg=\"$base/epg.xml\"\n#EXTINF:-1 tvg-id=\"one\" group-title=\"Разное\",Канал Один\n$base/one/index.m3u8\n"
                "/epg.xml" -> guide()
                "/one/index.m3u8" -> "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n"
                else -> null
            }?.toByteArray()
        }
        base = "http://${server.address.hostString}:${server.address.port}"
    }

    @After
    fun stop() {
        server.stop(0)
        TimeZone.setDefault(zone)
    }

    private fun stamp(t: Long) = java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(java.util.Date(t))

    private fun guide() = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv><channel id=\"one\"><display-name>Канал Один</display-name></channel>")
        listOf("Текущая передача" to -30L, "Будущая передача" to 40L).forEach { (title, start) ->
            append("<programme channel=\"one\" start=\"${stamp(now + start * 60_000)}\" stop=\"${stamp(now + (start + 50) * 60_000)}\"><title>$title</title></programme>")
        }
        append("</tv>")
    }

    /** The playlist through the app's own loader; its guide is found from url-tvg and loaded. */
    private fun loadPlaylistAndGuide() {
        assertTrue(addPlaylist(PlaylistStore(context), mutableStateOf("Тест"), mutableStateOf("$base/list.m3u")).isSuccess)
        EpgHub.start(context)
        assertTrue(waitFor(30_000) { EpgHub.sources.value.any { it.url == "$base/epg.xml" && it.status == "Готов" } })
    }

    /** Waits with the compose clock running, so effects and frames go on while the condition is polled. */
    private fun until(millis: Long, condition: () -> Boolean) = runCatching { compose.waitUntil(millis, condition) }.isSuccess

    private fun shown(text: String, millis: Long = 20_000) =
        until(millis) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = until(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    private fun requested(prefix: String): Boolean {
        compose.waitForIdle()
        return until(15_000) { requests.any { it.startsWith(prefix) } }
    }

    private fun scrollTo(text: String) = compose.onNodeWithTag("ai_page").performScrollToNode(hasText(text, substring = true))

    private fun ask(question: String, onBack: () -> Unit = {}) {
        loadPlaylistAndGuide()
        compose.setContent { A4AiScreen(onBack = onBack, initialQuery = question) }
        // The search has ended once its summary replaces the progress message.
        assertTrue(shown("Подбираю по просмотрам ТВ и Кино"))
        compose.waitForIdle()
    }

    // The question MainActivity passes is asked at once; the guide's hits come back as tiles.
    @Test
    fun questionGivesTvAndGuideHits() {
        ask("Что сейчас по ТВ")
        assertTrue(shown("Текущая передача"))
        assertTrue(shown("Будущая передача"))
    }

    // A blank question is not asked; the page stays on its start shelves.
    @Test
    fun emptyQuestionAsksNothing() {
        compose.setContent { A4AiScreen(onBack = {}, initialQuery = "") }
        compose.onNodeWithTag("ai_search_button").performClick()
        compose.waitForIdle()
        assertFalse(shown("Ищу в ваших плейлистах", 1_000))
        scrollTo("Сейчас и скоро по вашему ТВ")
    }

    // The voice button asks the speech service in Russian; its answer is asked as the question.
    @Test
    fun voiceAnswerIsAsked() {
        loadPlaylistAndGuide()
        compose.setContent { A4AiScreen(onBack = {}, initialQuery = "") }
        compose.onNodeWithTag("ai_voice_button").performClick()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        assertEquals("ru-RU", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        val answer = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("что сейчас по тв"))
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, answer) }
        assertTrue(shown("Текущая передача"))
    }

    // A poster on the start shelf opens the cinema entry over the page.
    @Test
    fun posterOpensCinemaCard() {
        CinemaShelf.write(context, ViewerKind.ADULT, listOf(JSONObject().put("id", 101).put("title", "Такси").put("release_date", "1998-04-08")))
        compose.setContent { A4AiScreen(onBack = {}, initialQuery = "") }
        compose.onNodeWithText("Такси").performClick()
        compose.waitForIdle()
        assertTrue(gone("Сейчас в кино"))
    }

    // A live hit opens the IPTV player on its channel; back closes the player, then leaves the page.
    @Test
    fun liveHitOpensPlayerAndBackReturns() {
        var left = false
        ask("Что сейчас по ТВ") { left = true }
        assertTrue(shown("Текущая передача"))
        compose.onNodeWithText("Текущая передача").performClick()
        assertTrue(requested("/one/index.m3u8"))
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(shown("Текущая передача"))
        assertFalse(left)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(until(5_000) { left })
    }

    // A future hit offers a reminder, which is saved and armed.
    @Test
    fun futureHitSchedulesReminder() {
        ask("Что сейчас по ТВ")
        assertTrue(shown("Будущая передача"))
        compose.onNodeWithText("Будущая передача").performClick()
        compose.onNodeWithText("За 5 минут").performClick()
        assertTrue(shown("Напоминание установлено"))
        val reminder = EpgReminders.all(context).single()
        assertEquals("Будущая передача", reminder.program.title)
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(reminder.program.startTime - 5 * 60_000L, alarm.triggerAtTime)
    }

    // "Не показывать" hides the hit now and from the next search.
    @Test
    fun ratingHidesItem() {
        ask("Что сейчас по ТВ")
        assertTrue(shown("Будущая передача"))
        compose.onNodeWithText("Будущая передача").performClick()
        compose.onNodeWithText("Не показывать").performClick()
        compose.waitForIdle()
        assertTrue(gone("Будущая передача"))
        val again = kotlinx.coroutines.runBlocking { AiCatalog.search(context, tv.aldaria.foundation.ui.AiIntent(tv.aldaria.foundation.ui.AiCommand.RECOMMEND)) }
        assertTrue(again.any { it.title == "Текущая передача" })
        assertTrue(again.none { it.title == "Будущая передача" })
    }

    // With no question the catalogue row offers the retry, which asks the default question.
    @Test
    fun retryAsksAgain() {
        loadPlaylistAndGuide()
        compose.setContent { A4AiScreen(onBack = {}, initialQuery = "") }
        compose.onNodeWithText("Повторить загрузку AI").performClick()
        assertTrue(shown("Текущая передача"))
    }

    // A channel watched for a while comes back on the personal TV shelf, which opens it.
    @Test
    fun personalShelfShowsWatchedChannel() {
        loadPlaylistAndGuide()
        val entry = kotlinx.coroutines.runBlocking { AiCatalog.entries(context) }.single()
        AiProfiles.record(context, ViewerKind.ADULT, ViewingEvent("tv", entry.lockKey, entry.channel.name, null, 600))
        TvShelfCache.rows.clear()
        compose.setContent { A4AiScreen(onBack = {}, initialQuery = "") }
        scrollTo("Сейчас и скоро по вашему ТВ")
        assertTrue(shown("Текущая передача"))
        compose.waitForIdle()
        compose.onNodeWithText("Текущая передача").performClick()
        assertTrue(requested("/one/index.m3u8"))
    }

    // The header's profile action shows the viewer controls.
    @Test
    fun headerShowsProfileControls() {
        compose.setContent { A4AiScreen(onBack = {}, initialQuery = "") }
        compose.onNodeWithText(ViewerKind.CHILD.title).assertDoesNotExist()
        compose.onNodeWithText("Профиль").performClick()
        assertTrue(shown(ViewerKind.CHILD.title))
    }

    // The start shelf takes the profile's recommendation lease and the page gives it back on exit.
    @Test
    fun leaseReleasedOnExit() {
        val open = mutableStateOf(true)
        compose.setContent { if (open.value) A4AiScreen(onBack = {}, initialQuery = "") }
        compose.waitForIdle()
        assertEquals(110L, context.getSharedPreferences("a4_shelf", 0).getLong("ADULT:lampa:protocol", 0))
        open.value = false
        compose.waitForIdle()
        assertTrue(RecommendationRefresh.acquire(context, ViewerKind.ADULT, force = true))
        RecommendationRefresh.release(ViewerKind.ADULT)
    }

    // The legacy reminder broadcast has its receiver.
    @Test
    fun legacyReminderReceiverDeclared() {
        val receivers = context.packageManager.queryBroadcastReceivers(Intent(context, AiReminderReceiver::class.java), 0)
        assertNotNull(receivers.singleOrNull { it.activityInfo.name == AiReminderReceiver::class.java.name })
    }
}
