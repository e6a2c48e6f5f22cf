/*
 * Click handler that stores its movie in the shared selection state when invoked.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

internal class SelectMovieAction(
    private val movie: CinemaMovie,
    private val selected: MutableState<CinemaMovie?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = movie
    }
}
