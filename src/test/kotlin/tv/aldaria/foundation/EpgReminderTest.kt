/*
 * Robolectric tests of EPG programme reminders, covering the guide dialog that sets one and
 * settles a clash, the alarm that posts the notification, the host screen that shows a tapped
 * reminder, and the restore after boot. Each test reads the reminder store, the shadow
 * AlarmManager's next alarm and the shadow NotificationManager's posted notifications. Times are
 * built from `start`, a whole minute about two hours ahead, so the alarm times are exact sums of
 * milliseconds.
 */
package tv.aldaria.foundation

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.aldaria.foundation.iptv.EpgProgram
import tv.aldaria.foundation.ui.ChannelEntry
import tv.aldaria.foundation.ui.EpgReminder
import tv.aldaria.foundation.ui.EpgReminderHost
import tv.aldaria.foundation.ui.EpgReminders
import tv.aldaria.foundation.ui.M3uChannel
import tv.aldaria.foundation.ui.ReminderConflictDialog
import tv.aldaria.foundation.ui.ReminderItemContent
import tv.aldaria.foundation.ui.ViewerKind

@RunWith(RobolectricTestRunner::class)
class EpgReminderTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Both are getters, so each use reads the shadows' current state.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Two channels from the same playlist that differ only in name and stream URL.
     */
    private val news = ChannelEntry("p", "Дом", M3uChannel("Новости", "http://tv.example/news.m3u8"))
    private val film = ChannelEntry("p", "Дом", M3uChannel("Кино", "http://tv.example/film.m3u8"))
    /**
     * Whole minutes since the epoch plus 120, times 60_000. At 10:07:30 this gives 12:07:00.
     */
    private val start = (System.currentTimeMillis() / 60_000 + 120) * 60_000
    /**
     * A 30-minute news programme that starts at `start`.
     */
    private val evening = EpgProgram("news", "Вечерние новости", "", start, start + 1_800_000)

    /** The guide's reminder dialog: its advance items and the clash dialog. */
    @Composable
    private fun GuideReminder(channel: ChannelEntry, program: EpgProgram, onDismiss: () -> Unit) {
        // These three states are shared by the advance items and the clash dialog, which is how a
        // clash found by an item reaches the dialog.
        val advance = remember { mutableIntStateOf(0) }
        val conflict = remember { mutableStateOf<EpgReminder?>(null) }
        val error = remember { mutableStateOf<String?>(null) }
        val minutes = listOf(0, 5, 10, 15, 30)
        // Returns the item builder that the LazyColumn calls once for each advance index.
        val item = ReminderItemContent(minutes, program, LocalContext.current, channel, onDismiss, advance, conflict, error)
        LazyColumn { items(minutes.size) { item(this, it) } }
        ReminderConflictDialog(conflict, channel, program, advance, error, onDismiss)
    }

    @Test
    fun setsAReminderFromTheGuideAndSettlesAClash() {
        // It starts at the same minute as the evening news, so saving it clashes with that
        // reminder.
        val premiere = EpgProgram("film", "Премьера", "", start, start + 5_400_000)
        var shown by mutableStateOf<Pair<ChannelEntry, EpgProgram>?>(news to evening)
        // onDismiss clears `shown`, which removes the dialog. The assertion below relies on this
        // to see that saving closed it.
        compose.setContent { Column { shown?.let { (channel, program) -> GuideReminder(channel, program) { shown = null } } } }
        compose.onNodeWithText("За 5 минут").performClick()
        compose.waitForIdle()
        assertEquals(null, shown)
        assertEquals(listOf(evening to 5), EpgReminders.all(context).map { it.program to it.advance })
        // The 5-minute advance makes the alarm fire 300_000 ms before the programme starts.
        assertEquals(start - 300_000, alarms.nextScheduledAlarm?.triggerAtTime)

        // Swapping the pair recomposes the dialog for the film channel and its premiere.
        shown = film to premiere
        compose.onNodeWithText("За 5 минут").performClick()
        compose.onNodeWithText("Выберите приоритетную передачу").assertExists()
        // Choosing the premiere as the priority leaves it as the only stored reminder.
        compose.onNodeWithText("Премьера").performClick()
        compose.waitForIdle()
        assertEquals(listOf(premiere), EpgReminders.all(context).map { it.program })
    }

    @Test
    fun theAlarmPostsTheNotificationAndItsActionDismisses() {
        // Notifications need POST_NOTIFICATIONS to be granted before the alarm posts one.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val saved = EpgReminders.save(context, news, evening, 10).reminder!!
        val alarm = alarms.nextScheduledAlarm!!
        // A 10-minute advance gives start − 600_000.
        assertEquals(start - 600_000, alarm.triggerAtTime)
        // Sending the alarm's PendingIntent stands in for the alarm firing. Idling the looper lets
        // the receiver run.
        alarm.operation!!.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val posted = notifications.single()
        assertEquals("Вечерние новости", posted.extras.getString(Notification.EXTRA_TITLE))
        // The tap intent carries the reminder's id under "epg_reminder_id".
        assertEquals(saved.id, shadowOf(posted.contentIntent).savedIntent.getStringExtra("epg_reminder_id"))

        // The "Не буду смотреть!" action both deletes the reminder and clears the notification.
        posted.actions.single { it.title == "Не буду смотреть!" }.actionIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(EpgReminders.all(context).isEmpty() && notifications.isEmpty())
    }

    @Test
    fun theHostShowsTheTappedReminderAndOpensAChannelFromTheStrip() {
        val first = EpgReminders.save(context, news, evening, 0).reminder!!
        // A second reminder one hour later, with a 15-minute advance, fills the strip.
        EpgReminders.save(context, film, EpgProgram("film", "Премьера", "", start + 3_600_000, start + 9_000_000), 15)
        // Set to the first reminder's id, as a notification tap would. onConsumed empties it.
        var request by mutableStateOf(first.id)
        var opened: ChannelEntry? = null
        compose.setContent { EpgReminderHost(request, onConsumed = { request = "" }, onOpenChannel = { opened = it }) }
        compose.onNodeWithText("Вечерние новости").assertExists()
        // Showing the host asks for the notification permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())

        // OK on a strip tile opens that reminder's menu.
        compose.onNodeWithText("Премьера").performClick()
        // Exactly two "Смотреть" nodes are expected. The last one must open the film channel, as
        // asserted below.
        assertEquals(2, compose.onAllNodesWithText("Смотреть").fetchSemanticsNodes().size)
        compose.onAllNodesWithText("Смотреть").onLast().performClick()
        compose.waitForIdle()
        assertEquals(film, opened)
        assertEquals("", request)
    }

    @Test
    fun bootRestoresRemindersDropsEndedOnesAndNotifiesMissedOnes() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        fun row(title: String, from: Long, to: Long, advance: Int) =
            EpgReminder(title, news, EpgProgram("news", title, "", from, to), advance, ViewerKind.ADULT).json()
        // Утро ended an hour ago. День began 10 minutes ago and its alarm time has passed. Ночь
        // lies ahead at start, with a 10-minute advance.
        val rows = JSONArray().put(row("Утро", now - 7_200_000, now - 3_600_000, 0))
            .put(row("День", now - 600_000, now + 1_200_000, 5)).put(row("Ночь", start, start + 3_600_000, 10))
        // Rows are written straight into storage with commit, so they are in place before the
        // broadcast.
        context.getSharedPreferences("a4_epg_reminders_v1", Context.MODE_PRIVATE).edit().putString("rows", rows.toString()).commit()

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Polled, because the restore may run after sendBroadcast returns: the ended row goes, and
        // only the missed one notifies.
        assertTrue(waitFor { EpgReminders.all(context).size == 2 && notifications.size == 1 })
        assertEquals(listOf("День", "Ночь"), EpgReminders.all(context).map { it.program.title })
        assertEquals("День", notifications.single().extras.getString(Notification.EXTRA_TITLE))
        // The future row is rescheduled at start − 600_000.
        assertEquals(start - 600_000, alarms.nextScheduledAlarm?.triggerAtTime)
    }
}
