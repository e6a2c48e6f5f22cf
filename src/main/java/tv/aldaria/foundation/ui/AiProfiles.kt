/*
 * Stores per-viewer-kind preferences and viewing memory in SharedPreferences and turns them into
 * ranking scores. The active kind picks a separate memory file, so switching kinds switches the
 * child allow-list, banned topics, history counters and ratings all at once. record adds weighted
 * viewing time to item, topic and hour counters and keeps a rolling event list. score, itemScore
 * and titleAffinity read these back through logarithms, so heavy history grows slowly. Every
 * mutating call increments revision so observers can recompute.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import kotlin.math.ln

object AiProfiles {
    val revision = MutableStateFlow(0)
    private fun prefs(c: Context) = c.getSharedPreferences("a4_ai_profiles", 0)
    /**
     * A missing or unknown stored name makes valueOf throw, and runCatching turns that into ADULT.
     */
    fun active(c: Context) = runCatching { ViewerKind.valueOf(prefs(c).getString("active", "ADULT") ?: "") }.getOrDefault(ViewerKind.ADULT)
    fun select(c: Context, kind: ViewerKind) {
        prefs(c).edit().putString("active", kind.name).apply(); revision.value++
        LibraryRevision.changed(); LocalProfile.revision.value++
    }
    private fun memory(c: Context, kind: ViewerKind) =
        c.getSharedPreferences("a4_ai_memory_${kind.name}", 0)
    fun allowed(c: Context, e: ChannelEntry, kind: ViewerKind = active(c)): Boolean {
        // Adult channels are visible only to ADULT; any other channel is open to every kind except
        // CHILD, which also needs the lock key in its allow-list.
        if (e.adult) return kind == ViewerKind.ADULT
        return kind != ViewerKind.CHILD || memory(c, kind).getStringSet("allowed", emptySet()).orEmpty().contains(e.lockKey)
    }
    fun allowChild(c: Context, e: ChannelEntry, allowed: Boolean) {
        val m = memory(c, ViewerKind.CHILD)
        // The set from getStringSet is copied before editing because Android forbids modifying the
        // returned instance.
        val set = m.getStringSet("allowed", emptySet()).orEmpty().toMutableSet()
        if (allowed) set.add(e.lockKey) else set.remove(e.lockKey)
        m.edit().putStringSet("allowed", set).apply(); revision.value++; LibraryRevision.changed()
    }
    fun childKeys(c: Context) = memory(c, ViewerKind.CHILD).getStringSet("allowed", emptySet()).orEmpty().toSet()
    fun childAllowed(c: Context, e: ChannelEntry) = memory(c, ViewerKind.CHILD).getStringSet("allowed", emptySet()).orEmpty().contains(e.lockKey)
    fun banned(c: Context, kind: ViewerKind = active(c)) = memory(c, kind).getStringSet("banned", emptySet()).orEmpty()
    fun banHorror(c: Context, ban: Boolean) {
        // Both the read through banned(c) and this write target the currently active kind's
        // memory.
        val m = memory(c, active(c))
        val set = banned(c).toMutableSet(); if (ban) set.add("horror") else set.remove("horror")
        m.edit().putStringSet("banned", set).apply(); revision.value++
    }
    /**
     * Synchronized so concurrent read-modify-write of the counters and event list within this
     * process is not interleaved.
     */
    @Synchronized
    fun record(c: Context, kind: ViewerKind, event: ViewingEvent) {
        // Views shorter than two minutes leave no trace.
        if (event.seconds < 120) return
        val m = memory(c, kind)
        val topic = event.topic ?: aiTopic(event.title) ?: "other"
        // Horror viewing is never learned for non-adult kinds.
        if (kind != ViewerKind.ADULT && topic == "horror") return
        // One point per full 120 s, with time capped at 30 minutes, gives at most 15, plus 8 when
        // completed; for example, 900 s completed gives 7 + 8 = 15.
        val weight = (event.seconds.coerceAtMost(30 * 60L) / 120).toInt() + if (event.completed) 8 else 0
        val old = runCatching { JSONArray(m.getString("events", "[]")) }.getOrDefault(JSONArray())
        val arr = JSONArray()
        // Keeps only the last 149 old entries, so the list never exceeds 150 after appending.
        for (i in (old.length() - 149).coerceAtLeast(0) until old.length()) arr.put(old[i])
        arr.put(JSONObject().put("source", event.source).put("id", event.itemId)
            .put("title", event.title).put("topic", topic).put("seconds", event.seconds)
            .put("hour", event.hour).put("at", System.currentTimeMillis()))
        // Item and topic counters saturate at 2000 and hour counters at 500, bounding the log
        // scores.
        m.edit()
            .putInt("item:${event.source}:${event.itemId}", (m.getInt("item:${event.source}:${event.itemId}", 0) + weight).coerceAtMost(2000))
            .putInt("topic:$topic", (m.getInt("topic:$topic", 0) + weight).coerceAtMost(2000))
            .putInt("hour:${event.hour}:$topic", (m.getInt("hour:${event.hour}:$topic", 0) + weight).coerceAtMost(500))
            .putString("events", arr.toString()).apply()
        revision.value++
    }
    fun score(c: Context, topic: String?, kind: ViewerKind = active(c)): Double {
        if (topic == null) return 0.0
        val m = memory(c, kind); val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Topic weight counts triple against the current-hour weight; for example, a topic count
        // of 20 and an hour count of 0 give ln(21)·3 ≈ 9.13.
        return ln(m.getInt("topic:$topic", 0) + 1.0) * 3.0 + ln(m.getInt("hour:$hour:$topic", 0) + 1.0)
    }
    fun titlePreferences(c: Context): List<Set<String>> {
        val events = runCatching { JSONArray(memory(c, active(c)).getString("events", "[]")) }.getOrDefault(JSONArray())
        // Only the last 60 recorded events feed title matching.
        val from = (events.length() - 60).coerceAtLeast(0)
        return (from until events.length()).map { aiText(events.optJSONObject(it)?.optString("title").orEmpty()).split(' ').toSet() }
    }
    fun titleAffinity(priorTitles: List<Set<String>>, title: String): Double {
        // Only words of four or more characters outside a fixed list of generic broadcast words
        // count as terms.
        val terms = aiText(title).split(' ').filter { it.length >= 4 && it !in setOf("фильм", "кино", "прямой", "эфир", "сезон", "серия", "новости", "смотреть", "трансляция", "повтор", "сейчас", "канал", "футбол") }.toSet()
        if (terms.isEmpty()) return 0.0
        // Counts prior titles sharing at least one term; for example, 3 matches give ln(4)·4 ≈
        // 5.55.
        val repeats = priorTitles.count { prior -> terms.any { it in prior } }
        return ln(repeats + 1.0) * 4.0
    }
    fun itemScore(c: Context, source: String, id: String) =
        ln(memory(c, active(c)).getInt("item:$source:$id", 0) + 1.0) * 2.0
    fun rate(c: Context, id: String, value: Int) {
        memory(c, active(c)).edit().putInt("rating:$id", value).apply(); revision.value++
    }
    fun rating(c: Context, id: String) = memory(c, active(c)).getInt("rating:$id", 0)
    fun reset(c: Context) {
        // Clears history, bans and ratings of the active kind but restores its allow-list.
        val m = memory(c, active(c)); val keys = m.getStringSet("allowed", emptySet()).orEmpty().toSet()
        m.edit().clear().putStringSet("allowed", keys).apply(); revision.value++
    }
    /**
     * Scores every listed topic, keeps the top four with positive scores and joins their labels,
     * with a fixed message when none qualify.
     */
    fun summary(c: Context): String = listOf("cinema" to "кино", "comedy" to "комедии", "scifi" to "фантастика", "education" to "познавательное", "kids" to "детское", "sport" to "спорт", "music" to "музыка", "news" to "новости", "horror" to "ужасы")
        .map { it to score(c, it.first) }.filter { it.second > 0 }.sortedByDescending { it.second }.take(4)
        .joinToString { it.first.second }.ifBlank { "Пока изучаю ваши интересы" }
}
