package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Tapping a row stores that stream's season, episode and the stream itself into the shared states.
 */
internal class CinemaDetailsItemContent(
    private val items: List<CinemaStream>,
    private val season: MutableIntState,
    private val episode: MutableIntState,
    private val pick: MutableState<CinemaStream?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val stream = items[index]; TvActionButton(
            text = "Сезон " + stream.season + " · Серия " + stream.episode + " " + stream.label,
            modifier = Modifier.fillMaxWidth(),
            onAction = {
                season.intValue = stream.season
                episode.intValue = stream.episode
                pick.value = stream
            })
    }
}
