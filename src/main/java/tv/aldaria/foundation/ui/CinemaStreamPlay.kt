/*
 * Click handler that clears the pick text, then plays the resolved movie with a list holding only
 * this stream.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

internal class CinemaStreamPlay(
    private val onPlay: (CinemaMovie, List<CinemaStream>) -> Unit,
    private val stream: CinemaStream,
    private val pick: MutableState<String>,
    private val resolved: MutableState<CinemaMovie>,
) : () -> Unit {
    override fun invoke() {
        pick.value = ""
        // resolved is read at click time, so later updates to it are used.
        onPlay(resolved.value, listOf(stream))
    }
}
