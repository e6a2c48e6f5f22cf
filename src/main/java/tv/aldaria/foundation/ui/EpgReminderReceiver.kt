package tv.aldaria.foundation.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Срабатывание будильника напоминания либо его отмена: уведомление показываем, только если
// напоминание ещё есть и передача не закончилась. Любое срабатывание отражает
// EpgReminders.revision.
internal class EpgReminderReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        // The reminder id is the last path segment of the intent data. Intents without data are
        // ignored.
        val id = intent.data?.lastPathSegment ?: return
        if (intent.action == "a4.reminder.DISMISS") { EpgReminders.cancel(c, id); return }
        EpgReminders.all(c).firstOrNull { it.id == id && it.program.endTime > System.currentTimeMillis() }
            ?.let { EpgReminders.notification(c, it) }
        // Incremented even when the reminder is gone or its program has ended, so observers always
        // refresh.
        EpgReminders.revision.value++
    }
}
