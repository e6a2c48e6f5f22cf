/*
 * Keeps a per-profile viewing history of cards in shared preferences, newest first, with at most
 * 50 entries. receive cleans a progress report and drops short or disallowed views. It then puts
 * the card at the front after removing any older entry with the same id and source, and notifies
 * CinemaState. history and unfinished read the stored list, and topic labels a card by its genre
 * ids, falling back to its title.
 */
package tv.aldaria.foundation.ui

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object LampaMemory {
    private fun prefs(c: Context, profile: ViewerKind) =
        c.getSharedPreferences("a4_lampa_${profile.name}", Context.MODE_PRIVATE)

    fun history(c: Context, profile: ViewerKind = AiProfiles.active(c)): List<JSONObject> {
        val array = runCatching {
            JSONArray(prefs(c, profile).getString("history", "[]").orEmpty())
        }.getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * Because history is newest first, this returns the most recently stored entry that is not
     * marked completed, or null.
     */
    fun unfinished(c: Context, profile: ViewerKind = AiProfiles.active(c)): JSONObject? =
        history(c, profile).firstOrNull { !it.optBoolean("a4_completed") }

    fun title(card: JSONObject): String =
        card.optString("title").ifBlank { card.optString("name") }

    fun topic(card: JSONObject): String {
        val genres = card.optJSONArray("genre_ids") ?: JSONArray()
        val ids = (0 until genres.length()).map { genres.optInt(it) }
        // The order of the checks settles cards that match more than one branch: ids 27 and 35
        // give horror, and ids 16 and 35 give kids. aiTopic on the title is consulted only when
        // none of the listed ids appear.
        return when {
            27 in ids -> "horror"
            16 in ids || 10751 in ids -> "kids"
            35 in ids -> "comedy"
            878 in ids || 14 in ids -> "scifi"
            99 in ids -> "education"
            else -> aiTopic(title(card)) ?: "cinema"
        }
    }

    fun receive(c: Context, profile: ViewerKind, json: String) {
        if (json.length > 16_000) return
        runCatching {
            val root = JSONObject(json)
            val rawCard = root.getJSONObject("card")
            if (profile == ViewerKind.CHILD && !ChildCinema.approved(c, rawCard)) return

            val card = JSONObject()
                .also { safe ->
                    listOf("id", "title", "name", "original_title", "original_name", "release_date",
                        "first_air_date", "poster_path", "source", "genre_ids", "vote_average",
                        "a4_poster", "backdrop_path").forEach {
                        if (rawCard.has(it)) safe.put(it, rawCard.get(it))
                    }
                }
            val safeTitle = title(card).take(300)
            val cardId = card.optString("id").take(100)
            if (safeTitle.isBlank() || cardId.isBlank()) return
            // seconds is clamped to 0..120, and position and duration to 0..604800. A report with
            // fewer than 15 seconds and a position below 1 is dropped.
            val seconds = root.optLong("seconds").coerceIn(0, 120)
            val position = root.optDouble("position", 0.0).coerceIn(0.0, 604_800.0)
            val duration = root.optDouble("duration", 0.0).coerceIn(0.0, 604_800.0)
            if (seconds < 15 && position < 1) return

            card.put("a4_position", position)
                .put("a4_duration", duration)
                .put("a4_completed", root.optBoolean("completed", duration > 0 && position / duration >= 0.95))
                .put("a4_updated", System.currentTimeMillis())

            val topic = topic(card)
            // For every profile except ADULT, horror cards and titles that aiIsAdult flags are
            // discarded before anything is written.
            if (profile != ViewerKind.ADULT && (topic == "horror" || aiIsAdult(safeTitle))) return

            val list = JSONArray().put(card)
            history(c, profile)
                .filterNot { it.optString("id") == cardId && it.optString("source") == card.optString("source") }
                .take(49)
                .forEach(list::put)
            prefs(c, profile).edit().putString("history", list.toString()).apply()
            CinemaState.changed()
            // Only reports whose seconds reached the 120 cap become viewing events, keyed as
            // source:id.
            if (seconds >= 120) AiProfiles.record(c, profile,
                ViewingEvent("cinema", "${card.optString("source")}:$cardId", safeTitle, topic, seconds))
        }.onFailure {
            AppDiagnostics.event("Не удалось обработать историю Lampa: ${it.javaClass.simpleName}")
        }
    }
}
