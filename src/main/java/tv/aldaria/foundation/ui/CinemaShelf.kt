/*
 * Stores recommendation cards per viewer profile in the a4_shelf preferences and reads them back.
 * write() groups cards by backend, keeps a fixed set of fields, and saves up to 24 cards per
 * backend as a JSON array. read() merges three per-profile keys, drops archive cards and
 * duplicates, then caps each backend at 24 cards in RecommendationBackend order.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object CinemaShelf {
    /**
     * Any parse or preferences failure returns an empty list instead of throwing.
     */
    fun read(c: Context, profile: ViewerKind): List<JSONObject> = runCatching {
        val prefs = c.getSharedPreferences("a4_shelf", Context.MODE_PRIVATE)
        sequenceOf(profile.name + ":lampa", profile.name + ":night", profile.name)
            .flatMap {
                val array = JSONArray(prefs.getString(it, "[]"))
                (0 until minOf(array.length(), 24)).asSequence().mapNotNull(array::optJSONObject)
            }
            .filterNot { it.optString("").startsWith("archive:") }
            .distinctBy(::recommendationKey)
            .toList()
            .let { cards ->
                RecommendationBackend.entries.flatMap { backend ->
                    cards.filter { recommendationBackend(it) == backend }.take(24)
                }
            }
    }.getOrElse { emptyList() }

    fun write(c: Context, profile: ViewerKind, cards: List<JSONObject>) {
        // An empty list leaves all stored shelves untouched.
        if (cards.isEmpty()) return
        val editor = c.getSharedPreferences("a4_shelf", Context.MODE_PRIVATE).edit()
        cards.groupBy(::recommendationBackend).forEach { (backend, items) ->
            val array = JSONArray()
            items.take(24).forEach { card ->
                array.put(JSONObject().apply {
                    // Only these keys are copied, and any other field on the card is not
                    // persisted.
                    listOf("", "title", "name", "original_title", "original_name", "source", "poster_path", "backdrop_path", "a4_poster", "vote_average", "genre_ids", "adult", "release_date", "first_air_date", "media_type", "overview", "genres", "credits", "a4_backend", "a4_native_id")
                        .forEach { key -> if (card.has(key)) put(key, card.get(key)) }
                    // Embedded movies are re-serialized with actors cleared, and one that fails to
                    // parse is left out.
                    card.optJSONObject("a4_movie")?.let { raw ->
                        runCatching { movieFromJson(raw) }.getOrNull()?.let { put("a4_movie", movieJson(it.copy(actors = ""))) }
                    }
                    card.optJSONObject("a4_check_movie")?.let { raw ->
                        runCatching { movieFromJson(raw) }.getOrNull()?.let { put("a4_check_movie", movieJson(it.copy(actors = ""))) }
                    }
                    put("a4_open_backend", backend.tag)
                })
            }
            editor.putLong("${profile.name}:${backend.tag}" + "", System.currentTimeMillis())
                .putString("${profile.name}:${backend.tag}", array.toString())
        }
        // All backend groups are saved in a single edit, which is written asynchronously.
        editor.apply()
    }
}
