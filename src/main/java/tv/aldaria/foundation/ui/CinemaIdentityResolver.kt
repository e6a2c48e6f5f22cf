/*
 * Fills in a movie's kinopoiskId by searching Wikidata when the field is not already all digits,
 * and remembers each answer in SharedPreferences. resolve checks the cache first, then runs a
 * title search and fetches labels, aliases and claims for up to eight found items. It hands them
 * to cinemaIdentityMatch and stores the result, with an empty string recording a miss.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import org.json.JSONObject

// Resolves a movie's Kinopoisk ID. A numeric ID is kept as is; otherwise the
// title is searched on Wikidata, the candidates are verified and the result
// (including a miss) is cached.
object CinemaIdentityResolver {
    suspend fun resolve(c: Context, movie: CinemaMovie): CinemaMovie {
        if (movie.kinopoiskId.matches(Regex("\\d+"))) return movie
        val key = "${movie.title}:${movie.year.take(4)}:${movie.contentType}"
        val prefs = c.getSharedPreferences("a4_movie_identity", Context.MODE_PRIVATE)
        // A missing or unparsable entry becomes an empty object, whose "at" of 0 makes the age far
        // exceed any TTL and forces a lookup.
        val cached = runCatching { JSONObject(prefs.getString(key, "{}").orEmpty()) }.getOrDefault(JSONObject())
        // Misses expire after 6 hours (21,600,000 ms); found IDs expire after 30 days.
        val ttl = if (cached.optString("kp").isBlank()) 6L * 60L * 60L * 1000L else 30L * 24L * 60L * 60L * 1000L
        val age = System.currentTimeMillis() - cached.optLong("at")
        // A negative age, from a clock set back, also falls through to a fresh lookup.
        if (age in 0L..ttl) return movie.copy(kinopoiskId = cached.optString("kp"))

        val headers = mapOf("User-Agent" to "MovieApp/110 (https://movieapp.example/app/)")
        val api = "https://www.wikidata.org/w/api.php?format=json&"
        val q = "${api}action=wbsearchentities&language=ru&type=item&limit=8&search=${java.net.URLEncoder.encode(movie.title, "UTF-8")}"
        CinemaRepository.fetch(q, headers, 4_000).let { s ->
            val search = JSONObject(s)
            // A response without a search array returns the movie unchanged and caches nothing.
            val items = search.optJSONArray("search") ?: return movie
            val ids = (0 until items.length()).mapNotNull { index ->
                items.optJSONObject(index)?.optString("id")?.takeIf { id -> id.matches(Regex("Q\\d+")) }
            }
            val resolvedId = if (ids.isEmpty()) "" else {
                val ids7c = ids.joinToString("|")
                val details = "${api}action=wbgetentities&languages=ru%7Cen&props=labels%7Caliases%7Cclaims&ids=${java.net.URLEncoder.encode(ids7c, "UTF-8")}"
                cinemaIdentityMatch(
                    movie.title,
                    movie.year,
                    movie.contentType == "tv",
                    JSONObject(CinemaRepository.fetch(details, headers, 4_000)).also {
                        // An error object throws IllegalStateException here, so the failure is not
                        // cached as a miss.
                        check(!it.has("error")) { "Identity metadata unavailable" }
                    }
                ).orEmpty()
            }
            prefs.edit().apply {
                // Keep the identity cache bounded to about 256 entries.
                val keep = 256
                // Entries beyond 256 are removed from the front of the map's iteration order
                // before the new one is written; for example, 260 entries drop 4.
                val stale = prefs.all.keys.take((prefs.all.size - keep).coerceAtLeast(0))
                for (name in stale) remove(name)
                putString(key, JSONObject().put("at", System.currentTimeMillis()).put("kp", resolvedId).toString())
            }.apply()
            return movie.copy(kinopoiskId = resolvedId)
        }
    }
}
