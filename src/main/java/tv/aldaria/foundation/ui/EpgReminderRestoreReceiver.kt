/*
 * Re-arms saved reminders when its broadcast arrives, doing the work on a separate thread.
 */
package tv.aldaria.foundation.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Заново ставит сохранённые напоминания.
internal class EpgReminderRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        // Восстановление — не в главном потоке.
        val pending = goAsync()
        Thread {
            // finish() sits in finally, so the broadcast is released even if restore throws.
            try { EpgReminders.restore(c.applicationContext) } finally { pending.finish() }
        }.start()
    }
}
