/*
 * Turns one movie JSON object into a TvTile holding a MediaPoster and, optionally, title and year
 * captions. The poster URL prefers a4_poster, then falls back to a TMDB w185 URL built from
 * poster_path. When both are blank the URL is empty and MediaPoster shows initials.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Poster card of a TMDB-shaped movie object: `a4_poster`, else the w185 image of `poster_path`. */
@Composable
fun MoviePosterCard(
    item: JSONObject,
    modifier: Modifier = Modifier,
    height: Dp,
    focusable: Boolean = true,
    showCaptions: Boolean = false,
    onClick: () -> Unit,
) {
    val title = LampaMemory.title(item)
    // A non-blank a4_poster wins. Only when it is blank is poster_path consulted, and a blank path
    // leaves the URL empty rather than producing a bare TMDB prefix.
    val url = item.optString("a4_poster").ifBlank {
        item.optString("poster_path").takeIf(String::isNotBlank)?.let { "https://image.tmdb.org/t/p/w185$it" }.orEmpty()
    }
    // When focusable is false the tile is passed as passive.
    TvTile(modifier, onClick, contentPadding = 4.dp, compact = true, spacing = 4.dp, passive = !focusable) {
        MediaPoster(url, title, Modifier.fillMaxWidth().height(height))
        if (showCaptions) {
            Text(title, color = Color.White, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The year uses release_date, falling back to first_air_date, and keeps the first four
            // characters. For example, "2019-05-03" gives "2019". When both dates are blank, no
            // year line is drawn.
            val year = item.optString("release_date").ifBlank { item.optString("first_air_date") }.take(4)
            if (year.isNotBlank()) Text(year, color = tvMuted, fontSize = 12.sp)
        }
    }
}
