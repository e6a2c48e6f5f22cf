/*
 * Renders one stream of a lazy list as a full-width button labelled with its season, episode and
 * label; clicking it writes that season and episode into the shared int states and stores the
 * stream as the pick.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.CinemaDetailsItemContent(
    items: List<CinemaStream>,
    season: MutableIntState,
    episode: MutableIntState,
    pick: MutableState<CinemaStream?>,
    index: Int,
) {
    run {
        // Throws if index is outside items.
        val stream = items[index]; TvActionButton(
            text = "Сезон " + stream.season + " · Серия " + stream.episode + " " + stream.label,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                season.intValue = stream.season
                episode.intValue = stream.episode
                pick.value = stream
            })
    }
}
