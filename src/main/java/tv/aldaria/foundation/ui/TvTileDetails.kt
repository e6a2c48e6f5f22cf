/*
 * Lays out a tile's column with the poster artwork, a bold title of up to two lines, and then a
 * muted line holding the year, or the source label when the year is blank. When there is no year
 * and no source, the last Text shows an empty string.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.CinemaTileOverlay(
    movie: CinemaMovie,
    source: CinemaSource?,
    store: CinemaStore,
) {
    // run only groups the calls, so artwork, title and subtitle still stack in the caller's column
    // in that order.
    run {
    ChannelArtwork(movie.poster, movie.title, Modifier.fillMaxWidth().height(140.dp))
    Text(movie.title, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    // Shows the source label when the movie has no year.
    Text(
        movie.year.ifBlank { source?.let { cinemaSourceLabel(it, store.sources()) }.orEmpty() },
        color = tvMuted,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
}
