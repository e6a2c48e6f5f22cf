/*
 * Adds a lazy-list section of focusable 110 by 150 dp movie posters, built the same way as
 * cinemaRowItems. On a click, CinemaOpenByBackend gets the movie, the viewer profile and the five
 * shared cinema states, and its returned handler runs at once.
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
fun LazyListScope.cinemaSectionItems(items: List<JSONObject>, profile: ViewerKind, cinemaQueryState: MutableState<String>, cinemaCardState: MutableState<String?>, cinemaResumeState: MutableState<Boolean>, cinemaRecommendationState: MutableState<String?>, cinemaOpenState: MutableState<Boolean>) {
    // Movies are keyed by tmdb_id, or by their full JSON text when that id is blank, so entries
    // without an id must not be identical.
    items(items, key = { movie -> movie.optString("tmdb_id").ifBlank { movie.toString() } }, contentType = { "cinema-poster" }) { movie ->
        MoviePosterCard(movie, Modifier.width(110.dp), 150.dp, focusable = true) {
            // The handler is created on each click and then invoked by the trailing call.
            CinemaOpenByBackend(movie, profile, cinemaQueryState, cinemaCardState, cinemaResumeState, cinemaRecommendationState, cinemaOpenState)()
        }
    }
}
