/*
 * Checks the policy functions behind the AI page under Robolectric with the app context. It covers
 * which hit openTvResult opens or refuses, how AiReminders.schedule rejects a request, when
 * recommendationRefreshDue and the RecommendationRefresh lease allow a refresh, and which
 * catalogue parameters AiCinemaRecommendations builds per profile. Profile choice and lock state
 * are written through the context, so tests that switch profile select ADULT again before they
 * end. The last two tests use StubServer and aiCinemaRequest inside runBlocking.
 */
package tv.aldaria.foundation

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer
import tv.aldaria.foundation.iptv.EpgProgram
import tv.aldaria.foundation.ui.AiCinemaApi
import tv.aldaria.foundation.ui.AiCinemaRecommendations
import tv.aldaria.foundation.ui.AiCinemaResponse
import tv.aldaria.foundation.ui.AiCommand
import tv.aldaria.foundation.ui.AiIntent
import tv.aldaria.foundation.ui.AiProfiles
import tv.aldaria.foundation.ui.AiReminders
import tv.aldaria.foundation.ui.AiResult
import tv.aldaria.foundation.ui.ChannelEntry
import tv.aldaria.foundation.ui.ChannelLibrary
import tv.aldaria.foundation.ui.M3uChannel
import tv.aldaria.foundation.ui.RecommendationLifetime
import tv.aldaria.foundation.ui.RecommendationRefresh
import tv.aldaria.foundation.ui.RecommendationRetryDelay
import tv.aldaria.foundation.ui.ViewerKind
import tv.aldaria.foundation.ui.aiCinemaRequest
import tv.aldaria.foundation.ui.openTvResult
import tv.aldaria.foundation.ui.recommendationRefreshDue

/** The rules the AI page rests on: opening hits, reminders, the refresh lease, the catalogue plan. */
@RunWith(RobolectricTestRunner::class)
class AiPolicyTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Fixed when the test instance is built; program offsets below are minutes from this instant.
     */
    private val now = System.currentTimeMillis()
    private fun entry(name: String) = ChannelEntry("pl", "Тест", M3uChannel(name, "http://127.0.0.1/$name.m3u8", group = "Разное", tvgId = name))
    /**
     * For example, program(-5) runs from 5 minutes ago to 25 minutes ahead, and program(60) starts
     * in an hour and lasts 30 minutes.
     */
    private fun program(start: Long, minutes: Long = 30) = EpgProgram("a", "Передача", "", now + start * 60_000, now + (start + minutes) * 60_000)

    @Test
    fun openingAHitFollowsProfileLockAndTime() {
        val message = mutableStateOf("")
        val link = mutableStateOf<String?>("old")
        val selected = mutableStateOf<AiResult?>(null)
        val locked = entry("locked")
        // A single toggle locks the fresh entry, so opening it only sets the profile message.
        ChannelLibrary(context).toggleLock(locked)
        openTvResult(context, message, link, selected, AiResult(locked, program(-5)))
        assertEquals("Канал недоступен в текущем профиле", message.value)
        // The child profile sees no channel that is not on its list.
        AiProfiles.select(context, ViewerKind.CHILD)
        // An entry named free under the child profile is refused, and selected stays null.
        openTvResult(context, message, link, selected, AiResult(entry("free"), program(-5)))
        assertNull(selected.value)
        AiProfiles.select(context, ViewerKind.ADULT)
        // program(20) starts in 20 minutes, so only the reminder hint is set.
        openTvResult(context, message, link, selected, AiResult(entry("free"), program(20)))
        assertEquals("Передача ещё не началась. Можно установить напоминание.", message.value)
        assertNull(selected.value)
        // A past programme of a channel without catch-up has no archive and opens nothing.
        openTvResult(context, message, link, selected, AiResult(entry("free"), program(-90)))
        assertEquals("Архив этой передачи недоступен", message.value)
        assertNull(selected.value)
        val live = AiResult(entry("free"), program(-5))
        openTvResult(context, message, link, selected, live)
        // A live programme is selected as the very same instance, and the link that was "old" is
        // cleared to null.
        assertSame(live, selected.value)
        assertNull(link.value)
    }

    @Test
    fun remindersRefuseStartedProgrammesAndClashes() {
        // An AiResult built from the entry alone carries no programme.
        assertEquals("Нет времени начала передачи", AiReminders.schedule(context, AiResult(entry("a"))))
        assertEquals("Передача уже началась", AiReminders.schedule(context, AiResult(entry("a"), program(-1))))
        assertEquals("Напоминание установлено", AiReminders.schedule(context, AiResult(entry("a"), program(60)), 10))
        // Same start and same third argument as the reminder just set, but for channel b: the
        // clash message starts the reply.
        assertTrue(AiReminders.schedule(context, AiResult(entry("b"), program(60)), 10).startsWith("На это время уже есть напоминание"))
    }

    @Test
    fun refreshLeaseIsSingleAndWaitsOutFreshShelves() {
        // With the first flag true, the second time is measured against RecommendationLifetime.
        // With it false, the third time is measured against RecommendationRetryDelay. Each bound
        // is reached exactly at the limit, and one second or one minute short of it is not yet
        // due.
        assertFalse(recommendationRefreshDue(true, now - 1_000, 0, now))
        assertTrue(recommendationRefreshDue(true, now - RecommendationLifetime, 0, now))
        assertFalse(recommendationRefreshDue(false, 0, now - RecommendationRetryDelay + 60_000, now))
        assertTrue(recommendationRefreshDue(false, 0, now - RecommendationRetryDelay, now))
        assertTrue(RecommendationRefresh.acquire(context, ViewerKind.FAMILY, force = true))
        // A second forced acquire fails while the first holds the lease, so one refresh runs per
        // profile at a time.
        assertFalse(RecommendationRefresh.acquire(context, ViewerKind.FAMILY, force = true))
        RecommendationRefresh.release(ViewerKind.FAMILY)
        // The attempt just stamped holds off the next unforced refresh for 30 minutes.
        assertFalse(RecommendationRefresh.acquire(context, ViewerKind.FAMILY))
        // force passes over the stamp that blocked the unforced acquire.
        assertTrue(RecommendationRefresh.acquire(context, ViewerKind.FAMILY, force = true))
        // Released so later tests find the FAMILY lease free.
        RecommendationRefresh.release(ViewerKind.FAMILY)
    }

    @Test
    fun catalogueRecommendationKeepsHorrorForAdultsWhoAskForIt() {
        AiProfiles.select(context, ViewerKind.ADULT)
        val horror = AiCinemaRecommendations.url(context, AiIntent(AiCommand.RECOMMEND, topic = "horror"))
        // An adult asking for horror gets genre 27 included, and not excluded.
        assertTrue(horror.contains("with_genres=27"))
        assertFalse(horror.contains("without_genres=27"))
        assertTrue(AiCinemaRecommendations.url(context, AiIntent(AiCommand.RECOMMEND, topic = "horror", excludeHorror = true)).contains("without_genres=27"))
        // An evening ask caps the runtime at 150.
        assertTrue(AiCinemaRecommendations.url(context, AiIntent(AiCommand.RECOMMEND, evening = true)).contains("with_runtime.lte=150"))
        AiProfiles.select(context, ViewerKind.FAMILY)
        val family = AiCinemaRecommendations.url(context, AiIntent(AiCommand.RECOMMEND, topic = "horror"))
        assertFalse(family.contains("with_genres=27"))
        // The family profile turns the same horror ask into an exclusion of genre 27.
        assertTrue(family.contains("without_genres=27"))
        AiProfiles.select(context, ViewerKind.ADULT)
    }

    @Test
    fun recommendationWithTwoGenresReachesTheCatalogue() = runBlocking {
        StubServer.start()
        val method = AiCinemaRecommendations.url(context, AiIntent(AiCommand.RECOMMEND, topic = "kids"))
        // The kids topic joins two genres with a bar; the stub answers it with the single id 104.
        assertTrue(method.contains("with_genres=16|10751"))
        val rows = AiCinemaApi.get(method).getJSONArray("results")
        assertEquals(listOf(104), (0 until rows.length()).map { rows.getJSONObject(it).getInt("id") })
    }

    @Test
    fun catalogueRequestTurnsTimeoutsAndFailuresIntoMessages() = runBlocking {
        val plan = JSONObject().put("id", "x")
        // A 50 ms timeout against a 5 s body gives the timeout message instead of a response.
        val slow = aiCinemaRequest(plan, timeoutMs = 50) { delay(5_000); AiCinemaResponse(listOf(JSONObject())) }
        assertEquals("Каталог не ответил вовремя. Нажмите «Повторить загрузку AI».", slow.error)
        val failed = aiCinemaRequest(plan) { error("down") }
        assertEquals("Не удалось загрузить фильмы. Проверьте подключение и повторите запрос.", failed.error)
        // A cancelled caller is not answered with an error.
        var answered = false
        // The job is cancelled 50 ms in, during the body's 5 s delay, so the line after
        // aiCinemaRequest never runs.
        val job = launch { aiCinemaRequest(plan) { delay(5_000); AiCinemaResponse(emptyList()) }; answered = true }
        delay(50); job.cancel(CancellationException("gone")); job.join()
        assertFalse(answered)
    }
}
