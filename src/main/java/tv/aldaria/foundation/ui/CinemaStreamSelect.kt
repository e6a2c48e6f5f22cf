/*
 * Click handler that moves the season and episode state to this stream's values and clears the
 * pick text; it starts no playback itself.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CinemaStreamSelect(
    private val stream: CinemaStream,
    private val season: MutableIntState,
    private val episode: MutableIntState,
    private val pick: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        season.intValue = stream.season
        episode.intValue = stream.episode
        pick.value = ""
    }
}
