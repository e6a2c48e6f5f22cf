/*
 * Composable grid cell that draws one movie from items as a full-width tile 230 dp high, with
 * CinemaTileOverlay inside.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyGridItemScope.CinemaMovieGridItem(
    items: List<CinemaMovie>,
    itemIndex: Int,
    selectedState: MutableState<CinemaMovie?>,
    source: CinemaSource,
    store: CinemaStore,
) {
    // Clicking stores this movie in selectedState; the click lambda is remembered per movie, so a
    // different movie gets a new handler.
    val movie = items[itemIndex]
    TvTile(
        onClick = remember(movie) { { selectedState.value = movie } },
        modifier = Modifier.fillMaxWidth().height(230.dp),
    ) { CinemaTileOverlay(movie, source, store) }
}
