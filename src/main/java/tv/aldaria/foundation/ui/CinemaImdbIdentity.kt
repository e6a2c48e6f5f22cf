/*
 * Looks up a movie's IMDb id through the public title suggestion endpoint and keeps it only when
 * exactly one entry fits. resolve builds the query from the original title, or the title if that
 * is blank, fetches the JSON and hands it to match. match filters entries by id format, normalized
 * title and content kind, then chooses by year. When no single match is found, the movie is
 * returned unchanged.
 */
package tv.aldaria.foundation.ui

import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

object CinemaImdbIdentity {
    suspend fun resolve(movie: CinemaMovie): CinemaMovie {
        val query = movie.originalTitle.ifBlank { movie.title }.trim().lowercase(Locale.ROOT)
        // Without a title or a numeric year, match can never pick a candidate, so the request is
        // skipped.
        if (query.isBlank() || movie.year.toIntOrNull() == null) return movie
        // The path segment is the query's first letter; a start outside a–z, such as a digit, uses
        // 'x'.
        val first = query.firstOrNull()?.takeIf { it in 'a'..'z' } ?: 'x'
        val url = "https://v3.sg.media-imdb.com/suggestion/$first/${URLEncoder.encode(query, "UTF-8")}.json"
        val body = CinemaRepository.fetch(url, mapOf("User-Agent" to "Mozilla/5.0"), 10_000)
        val imdbId = match(movie, body)?.first ?: return movie
        return movie.copy(imdbId = imdbId)
    }

    internal fun match(movie: CinemaMovie, body: String): Pair<String, Int>? {
        val target = cinemaSearchNormal(movie.originalTitle.ifBlank { movie.title })
        val year = movie.year.toIntOrNull() ?: return null
        if (target.isBlank()) return null
        val array = JSONObject(body).optJSONArray("d") ?: return null
        val kinds = if (movie.contentType == "tv") setOf("tvSeries", "tvMiniSeries") else setOf("movie", "tvMovie")
        val candidates = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id")
                val titleYear = item.optInt("y")
                val kind = item.optString("qid")
                if (!Regex("tt\\d{6,12}").matches(id) || cinemaSearchNormal(item.optString("l")) != target || kind !in kinds) continue
                add(id to titleYear)
            }
        }.distinct()
        // Exact year wins when present; otherwise allow a one-year difference.
        val exact = candidates.filter { it.second == year }
        // Two or more same-year ids count as ambiguous and return null without trying the one-year
        // window.
        if (exact.isNotEmpty()) return exact.singleOrNull()
        // For 2010, either 2009 or 2011 is accepted, but having both gives null.
        return candidates.filter { abs(it.second - year) <= 1 }.singleOrNull()
    }
}
