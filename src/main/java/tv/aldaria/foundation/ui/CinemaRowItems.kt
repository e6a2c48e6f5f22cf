/*
 * Adds a lazy-list section of focusable 110 by 150 dp posters built from movie JSON objects. On a
 * click, CinemaOpenByBackend gets the movie, the viewer profile and the five shared cinema states,
 * and the handler it returns is called at once.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Focusable movie posters; a click is handled for the current viewer profile.
fun LazyListScope.cinemaRowItems(items: List<JSONObject>, profile: ViewerKind, cinemaQueryState: MutableState<String>, cinemaCardState: MutableState<String?>, cinemaResumeState: MutableState<Boolean>, cinemaRecommendationState: MutableState<String?>, cinemaOpenState: MutableState<Boolean>) {
    // The key is tmdb_id. When that is missing or blank, the whole JSON text is used instead, so
    // movies without an id must differ in content to keep keys unique.
    items(items, key = { movie -> movie.optString("tmdb_id").ifBlank { movie.toString() } }, contentType = { "cinema-poster" }) { movie ->
        MoviePosterCard(movie, Modifier.width(110.dp), 150.dp, focusable = true) {
            // The trailing () runs the handler that CinemaOpenByBackend returns; a new one is
            // built on every click.
            CinemaOpenByBackend(movie, profile, cinemaQueryState, cinemaCardState, cinemaResumeState, cinemaRecommendationState, cinemaOpenState)()
        }
    }
}
