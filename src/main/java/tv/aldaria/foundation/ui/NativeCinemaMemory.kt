/*
 * Keeps a watch history per viewer profile as a JSON array in SharedPreferences, newest first and
 * capped at 50 entries. bind stores a trimmed copy of a movie card under its id for the active
 * profile. save later merges that stored card with playback progress, puts the entry at the front
 * and drops older entries for the same movie. history reads the list back and filters it for the
 * profile. The CHILD profile never reads or writes history.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object NativeCinemaMemory {
    /**
     * Each profile gets its own preferences file, so histories never mix between profiles.
     */
    private fun prefs(c: Context, profile: ViewerKind): SharedPreferences = c.getSharedPreferences("a4_native_history_${profile.name}", Context.MODE_PRIVATE)

    fun history(c: Context, profile: ViewerKind = AiProfiles.active(c)): List<JSONObject> {
        if (profile == ViewerKind.CHILD) return emptyList()
        return runCatching {
            // Only the first 50 entries are read, and any parse failure makes runCatching return
            // an empty list.
            val arr = JSONArray(prefs(c, profile).getString("history", "[]"))
            // Non-adult profiles also hide horror and adult-looking titles
            (0 until minOf(arr.length(), 50)).mapNotNull { arr.optJSONObject(it) }.filterNot {
                // Entries flagged "adult" are dropped for every profile, including ADULT, because
                // && binds tighter than ||.
                it.optBoolean("adult") || profile != ViewerKind.ADULT && (LampaMemory.topic(it) == "horror" || aiIsAdult(LampaMemory.title(it)))
            }
        }.getOrDefault(emptyList())
    }

    fun bind(c: Context, movie: CinemaMovie, card: JSONObject) {
        // Only the listed keys are copied, so the stored card holds just the fields the history
        // needs.
        val safe = JSONObject()
        listOf("id", "title", "name", "original_title", "original_name", "release_date", "first_air_date", "poster_path", "genre_ids", "vote_average", "a4_poster", "media_type")
            .forEach { if (card.has(it)) safe.put(it, card.get(it)) }
        // Builds genre_ids from the genre objects' ids, so genres [{id:18},{id:35}] becomes
        // [18,35]; an object without an id adds 0.
        if (!safe.has("genre_ids")) card.optJSONArray("genres")?.let { genres ->
            safe.put("genre_ids", JSONArray().also { ids -> for (i in 0 until genres.length()) genres.optJSONObject(i)?.let { ids.put(it.optInt("id")) } })
        }
        // This writes under the active profile, but save reads from its profile argument, so the
        // card is found only when the two match.
        prefs(c, AiProfiles.active(c)).edit().putString("metadata:${movie.id}", safe.toString()).apply()
    }

    fun save(c: Context, profile: ViewerKind, movie: CinemaMovie, stream: CinemaStream, position: Long, duration: Long, completed: Boolean) {
        if (profile == ViewerKind.CHILD) return
        val pref = prefs(c, profile)
        // Missing or corrupt metadata gives an empty object, which the next lines fill from the
        // movie.
        val item = runCatching { JSONObject(pref.getString("metadata:${movie.id}", "{}") ?: "{}") }.getOrDefault(JSONObject())
        if (LampaMemory.title(item).isBlank()) item.put("title", movie.title)
        if (item.optString("a4_poster").isBlank()) item.put("a4_poster", movie.poster)
        if (item.optString("release_date").isBlank() && movie.year.isNotBlank()) item.put("release_date", movie.year)
        if (!item.has("id")) item.put("id", movie.id)
        // Milliseconds become seconds, so 90000 ms is stored as 90.0. Playback counts as completed
        // at 95%: 5700000 of 6000000 gives 0.95, which is true.
        item.put("source", "aldaria")
            .put("a4_backend", "native")
            .put("a4_native_id", movie.id)
            .put("a4_position", position.coerceAtLeast(0) / 1000.0)
            .put("a4_duration", duration.coerceAtLeast(0) / 1000.0)
            .put("a4_completed", completed || duration > 0 && position.toDouble() / duration >= .95)
            .put("a4_updated", System.currentTimeMillis())
            .put("a4_season", stream.season)
            .put("a4_episode", stream.episode)
        val previous = history(c, profile).firstOrNull { it.optString("a4_native_id") == movie.id }
        // An unknown duration keeps the previous entry's duration. optDouble gives NaN when the
        // key is absent.
        if (duration <= 0 && previous != null) item.put("a4_duration", previous.optDouble("a4_duration"))
        // Checks again with the restored duration, so a position of 5700 s against a previous 6000
        // s marks the entry completed.
        if (item.optDouble("a4_duration") > 0 && item.optDouble("a4_position") / item.optDouble("a4_duration") >= .95) item.put("a4_completed", true)
        // Restarting at position 0 does not clear an earlier completed flag.
        if (position == 0L && previous?.optBoolean("a4_completed") == true) item.put("a4_completed", true)
        val arr = JSONArray().put(item)
        // The rewritten list holds only what history returned, so filtered entries are left out.
        // The new item plus at most 49 others keeps the total at 50.
        history(c, profile).filterNot { it.optString("a4_native_id") == movie.id }.take(49).forEach(arr::put)
        pref.edit().putString("history", arr.toString()).apply()
    }
}
