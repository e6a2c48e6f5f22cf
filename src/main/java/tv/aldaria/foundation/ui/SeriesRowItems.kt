/*
 * Adds a lazy-list section of non-focusable 112 by 154 dp series posters whose click lambda is
 * empty.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Series posters, shown without click handling.
fun LazyListScope.seriesRowItems(items: List<JSONObject>) {
    // Keys fall back from tmdb_id to the full JSON text. The "series-poster" content type keeps
    // these slots apart from the cinema posters.
    items(items, key = { movie -> movie.optString("tmdb_id").ifBlank { movie.toString() } }, contentType = { "series-poster" }) { movie ->
        MoviePosterCard(movie, Modifier.width(112.dp), 154.dp, focusable = false) { }
    }
}
