/*
 * Composable list row that shows one stream from items as a full-width action button whose click
 * runs CinemaStreamPlay. The handler is remembered against onPlay, resolvedState and the stream,
 * so it is rebuilt only when one of those changes.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.CinemaDetailsStreamButton(
    items: List<CinemaStream>,
    itemIndex: Int,
    onPlay: (CinemaMovie, List<CinemaStream>) -> Unit,
    resolvedState: MutableState<CinemaMovie>,
    pickState: MutableState<String>,
) {
    val s = items[itemIndex]
    // A blank stream label falls back to a fixed word, giving quality, a dot separator, then that
    // word.
    val label = "${cinemaQuality(s)} · ${s.label.ifBlank { "Видео" }}"
    TvActionButton(
        text = label,
        onClick = remember(onPlay, resolvedState, s) {
            CinemaStreamPlay(onPlay, s, pickState, resolvedState)
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
