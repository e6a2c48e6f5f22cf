package tv.aldaria.foundation.ui

import android.content.Context

/** Schedules an EPG reminder for an AI result and returns a user-facing status message. */
object AiReminders {
    fun schedule(c: Context, r: AiResult, advanceMinutes: Int = 0): String {
        val program = r.program ?: return "Нет времени начала передачи"
        // Programs that have already started are rejected before anything is saved.
        if (!program.isFuture()) return "Передача уже началась"
        val outcome = EpgReminders.save(c, r.entry, program, advanceMinutes)
        // A conflict is reported before any error, and the user resolves it in EPG.
        if (outcome.conflict != null) return "На это время уже есть напоминание. " +
            "Выберите приоритетную передачу в EPG."
        if (outcome.error.isNotEmpty()) return outcome.error
        return "Напоминание установлено"
    }
}
