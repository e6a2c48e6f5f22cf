/*
 * Handles the legacy reminder broadcast by only logging a diagnostic that points users to EPG
 * reminders.
 */
package tv.aldaria.foundation.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AiReminderReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        AppDiagnostics.event(
            "Старое автоматическое напоминание пропущено; " +
                "используйте напоминания EPG",
        )
    }
}
