/*
 * Tile click handler that writes its movie into the shared selection state.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

internal class SelectTileMovieAction(
    private val movie: CinemaMovie,
    private val selected: MutableState<CinemaMovie?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = movie
    }
}
