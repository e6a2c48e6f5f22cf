/*
 * Accepts a JSON array of cards in receive, filters and trims each one, and stores the result
 * under the candidates key of the same per-profile preferences file that LampaMemory uses for
 * history. candidates reads that list back, and receive ends by calling CinemaState.changed.
 */
package tv.aldaria.foundation.ui

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/*
 * Stores the candidate cards sent by the Lampa bridge per profile.  Only a
 * bounded number of rows with a whitelisted set of fields is kept, and nothing
 * is stored for the child profile.
 */
object LampaCinemaAccess {
    private val cardFields = listOf(
        "id", "title", "name", "original_title", "original_name",
        "release_date", "first_air_date", "poster_path", "backdrop_path",
        "source", "genre_ids", "vote_average", "adult", "media_type",
        "kinopoisk_id",
    )

    /**
     * If parsing fails, this returns an empty list. Only the first 48 stored entries are read, and
     * entries that are not objects are dropped.
     */
    fun candidates(c: Context, profile: ViewerKind): List<JSONObject> = runCatching {
        val raw = c.getSharedPreferences("a4_lampa_${profile.name}", Context.MODE_PRIVATE)
            .getString("candidates", "[]").orEmpty()
        val array = JSONArray(raw)
        (0 until minOf(array.length(), 48)).mapNotNull { array.optJSONObject(it) }
    }.getOrDefault(emptyList())

    fun receive(c: Context, profile: ViewerKind, raw: String) {
        if (raw.length > 192_000 || profile == ViewerKind.CHILD) return
        runCatching {
            val array = JSONArray(raw)
            val cards = (0 until minOf(array.length(), 48)).mapNotNull { array.optJSONObject(it) }
                .filter { card ->
                    val id = card.optString("id")
                    // An id of "603" passes, while "tt0133093" or an empty id fails. A card with
                    // no source counts as tmdb.
                    Regex("""\d+""").matches(id) &&
                        !card.optBoolean("adult") &&
                        card.optString("source", "tmdb") in listOf("tmdb", "cub") &&
                        LampaMemory.title(card).isNotBlank()
                }
                .map { card ->
                    JSONObject()
                        .also { safe -> cardFields.forEach { field -> if (card.has(field)) safe.put(field, card.get(field)) } }
                        .put("a4_open_backend", "lampa")
                }
            // Each call replaces the whole stored list, so input in which every card is rejected
            // clears the earlier candidates.
            c.getSharedPreferences("a4_lampa_${profile.name}", Context.MODE_PRIVATE)
                .edit().putString("candidates", JSONArray(cards).toString()).apply()
            CinemaState.changed()
        }
    }
}
