/*
 * Turns a CinemaMovie into a catalogue-card JSON object, deriving numeric genre ids, name lists
 * and a media type, and nesting the full movie JSON.
 */
package tv.aldaria.foundation.ui

import org.json.JSONArray
import org.json.JSONObject

fun sourceCatalogueCard(movie: CinemaMovie): JSONObject {
    val genreIds = JSONArray()
    // Case-insensitive substring checks on the whole genres string, in Russian or English, add
    // each id at most once, in the order 16, 35, 27.
    if (movie.genres.contains("мульт", true) || movie.genres.contains("animation", true) || cinemaIsAnime(movie.genres)) genreIds.put(16)
    if (movie.genres.contains("комед", true) || movie.genres.contains("comedy", true)) genreIds.put(35)
    if (movie.genres.contains("ужас", true) || movie.genres.contains("horror", true)) genreIds.put(27)
    // Names split on commas or pipes, with blank parts dropped and the rest trimmed.
    val genres = JSONArray().apply { movie.genres.split(',', '|').filter { it.isNotBlank() }.forEach { put(JSONObject().put("name", it.trim())) } }
    val cast = JSONArray().apply { movie.actors.split(',', '|').filter { it.isNotBlank() }.forEach { put(JSONObject().put("name", it.trim())) } }
    // Only a contentType of exactly "tv" gives "tv"; any other value is reported as "movie".
    return JSONObject().put("id", movie.id).put("source", "aldaria").put("media_type", if (movie.contentType == "tv") "tv" else "movie")
        .put("title", movie.title).put("overview", movie.description).put("release_date", movie.year).put("a4_poster", movie.poster)
        .put("vote_average", movie.rating).put("genre_ids", genreIds).put("genres", genres).put("credits", JSONObject().put("cast", cast))
        .put("a4_movie", movieJson(movie))
}
