/*
 * Draws a grid poster tile for one movie, and a click on it stores that movie as the selection.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyGridItemScope.nightMediaItem(
    movie: CinemaMovie,
    selectedMovie: MutableState<CinemaMovie?>,
) {
    CinemaPosterTile(
        sourceCatalogueCard(movie),
        null,
        remember(movie) { { selectedMovie.value = movie } },
    )
}
