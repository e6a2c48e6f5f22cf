/*
 * Holds one catalogue entry; only id, sourceId and title are required, and year stays a string
 * that is parsed to an integer only where it is needed.
 */
package tv.aldaria.foundation.ui

data class CinemaMovie(
    val id: String, val sourceId: String, val title: String, val description: String = "", val poster: String = "", val year: String = "", val genres: String = "", val actors: String = "", val streams: List<CinemaStream> = emptyList(), val remoteId: String = "", val pageUrl: String = "", val rating: Double = 0.0, val contentType: String = "movie", val kinopoiskId: String = "", val imdbId: String = "", val originalTitle: String = ""
)
