/*
 * Draws one list row as a full-width title button that selects its movie.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.MovieItem(
    items: List<Any?>,
    selected: MutableState<CinemaMovie?>,
    index: Int,
) {
    run {
    // Throws ClassCastException if the item is not a CinemaMovie.
    val movie = items[index] as CinemaMovie
    TvActionButton(
        text = movie.title,
        modifier = Modifier.fillMaxWidth(),
        onClick = remember(movie) { SelectMovieAction(movie, selected) },
    )
}
}
