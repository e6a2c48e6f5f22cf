/*
 * Renders one channel search result as a tile showing the channel name and a playlist and group
 * line; clicking plays that entry together with the current match list. The tile whose entry
 * equals the first match gets the results focus requester, so focus can be moved into the list. It
 * also declares key-code constants.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The first match carries [resultsFocus] so focus can be moved into the results. */
@Composable
internal fun LazyItemScope.ChannelSearchItem(
    items: List<ChannelEntry>,
    index: Int,
    resultsFocus: FocusRequester,
    onPlay: (ChannelEntry, List<ChannelEntry>) -> Unit,
    matched: MutableState<List<ChannelEntry>>,
) {
    val entry = items[index]
    // If matched is empty, firstOrNull is null, so no tile gets the requester.
    val tileMod = if (entry == matched.value.firstOrNull()) {
        Modifier
            .fillMaxWidth()
            .focusRequester(resultsFocus)
    } else {
        Modifier.fillMaxWidth()
    }
    // The click reads matched.value when it fires, not when the tile was composed.
    TvTile(modifier = tileMod, onClick = { onPlay(entry, matched.value) }, contentPadding = 8.dp) {
        Text(entry.channel.name, color = Color.White, fontSize = 18.sp, maxLines = 2)
        Text("${entry.playlistName} · ${entry.channel.group}", color = tvMuted, fontSize = 12.sp, maxLines = 2)
    }
}

/**
 * The digit codes run in sequence from KEYCODE_0 to KEYCODE_9, covering ten values.
 */
internal const val KEYCODE_0 = 7
internal const val KEYCODE_9 = 16
internal const val KEYCODE_DEL = 67
internal const val KEYCODE_VOICE_ASSIST = 231
internal const val KEYCODE_SEARCH = 84
