/*
 * Keeps viewing statistics in SharedPreferences, one store per viewer kind, and derives tiered
 * trophies from them. record folds a finished session into the counters and then stamps when each
 * newly passed trophy stage was first reached. It then increments revision so that observers
 * re-read trophies or earnedAt.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

object LocalProfile {
    data class Trophy(val title: String, val detail: String, val value: Long, val thresholds: List<Long>) {
        /**
         * Counts the thresholds already reached, from 0 up to thresholds.size; for example, 700
         * seconds against 60/600/3600 gives stage 2.
         */
        val stage: Int get() = thresholds.count { value >= it }
        /**
         * The next threshold to reach, held at the last one once all are passed: at stage 3 it
         * still yields 3600.
         */
        val goal: Long get() = thresholds[stage.coerceAtMost(thresholds.lastIndex)]
        val complete: Boolean get() = stage > 0
        val rank: String get() = listOf("Не получено", "Бронза", "Серебро", "Золото")[stage]
    }
    val revision = MutableStateFlow(0)
    private fun prefs(c: Context): SharedPreferences {
        // The adult profile uses the unsuffixed file name, and every other kind gets its enum name
        // appended.
        val name = if (AiProfiles.active(c) == ViewerKind.ADULT) "a4_profile" else "a4_profile_${AiProfiles.active(c).name}"
        return c.getSharedPreferences(name, 0)
    }
    fun previous(c: Context, key: String): Long = prefs(c).getLong("last:$key", 0L)
    /**
     * Falls back to the last session's length when no running total is stored for the entry.
     */
    fun watchedWeight(c: Context, e: ChannelEntry): Long = prefs(c).getLong("total:${e.key}", previous(c, e.key))
    @Synchronized fun record(c: Context, e: ChannelEntry, seconds: Long, archived: Boolean, translated: Boolean) {
        // Sessions under ten seconds change nothing and do not bump revision.
        if (seconds < 10) return
        val p = prefs(c)
        // Today's local date is added to a copy of the stored set, so several sessions on the same
        // day count once.
        val days = (p.getStringSet("days", emptySet()) ?: emptySet()).toMutableSet().apply { add(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())) }
        val groups = (p.getStringSet("groups", emptySet()) ?: emptySet()).toMutableSet().apply { if (seconds >= 180) add(stableKey(e.channel.group)) }
        p.edit()
            .putLong("last:${e.key}", seconds)
            .putLong("total:${e.key}", p.getLong("total:${e.key}", 0) + seconds)
            .putLong("seconds", p.getLong("seconds", 0) + seconds)
            .putStringSet("days", days)
            .putStringSet("groups", groups)
            .putLong("archives", p.getLong("archives", 0) + if (archived && seconds >= 60) 1 else 0)
            .putLong("translated", p.getLong("translated", 0) + if (translated) seconds else 0)
            .apply()
        // Runs after the first apply, whose in-memory update lets trophies see the new totals.
        // Earned keys are numbered from 1 and written only once, so the first award time is kept.
        val editor = p.edit()
        trophies(c).forEach { t -> t.thresholds.forEachIndexed { i, goal -> if (t.value >= goal && !p.contains("earned:${stableKey(t.title)}:${i + 1}")) editor.putLong("earned:${stableKey(t.title)}:${i + 1}", System.currentTimeMillis()) } }
        editor.apply()
        revision.value++
    }
    /** Returns the persisted award date for the trophy's current stage. */
    fun earnedAt(c: Context, t: Trophy): Long = prefs(c).getLong("earned:${stableKey(t.title)}:${t.stage}", 0L)
    fun trophies(c: Context): List<Trophy> {
        val p = prefs(c)
        return listOf(
            Trophy("Первый эфир", "Просмотр: 1 / 10 / 60 минут", p.getLong("seconds", 0), listOf(60, 600, 3600)),
            Trophy("Путешественник", "Категории по 3 минуты: 5 / 10 / 20", (p.getStringSet("groups", emptySet()) ?: emptySet()).size.toLong(), listOf(5, 10, 20)),
            Trophy("Назад во времени", "Сеансы архива по минуте: 3 / 10 / 30", p.getLong("archives", 0), listOf(3, 10, 30)),
            Trophy("Полиглот", "Перевод: 10 / 30 / 120 минут", p.getLong("translated", 0), listOf(600, 1800, 7200)),
            Trophy("Постоянный зритель", "Дни просмотра: 7 / 30 / 100", (p.getStringSet("days", emptySet()) ?: emptySet()).size.toLong(), listOf(7, 30, 100)),
        )
    }
}
