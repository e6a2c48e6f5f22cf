/*
 * Draws one full-width button labelled with the channel and playlist names, shown as checked and
 * selected when the entry's lockKey is in childSelected.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
private fun LazyItemScope.ChannelPlaylistItem(
    items: List<ChannelEntry>,
    childSelected: Set<String>,
    context: Context,
    index: Int
) {
    // On click, the new permit is the opposite of AiProfiles.childAllowed, read at click time
    // rather than taken from childSelected.
    TvActionButton(
        text = "${if (items[index].lockKey in childSelected) "✓ " else ""}${items[index].channel.name} · ${items[index].playlistName}",
        modifier = Modifier.fillMaxWidth(),
        selected = items[index].lockKey in childSelected,
        onClick = {
            val entry = items[index]
            AiProfiles.allowChild(
                context,
                entry,
                !AiProfiles.childAllowed(
                    context,
                    entry
                )
            )
        }
    )
}
