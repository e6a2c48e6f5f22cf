/*
 * Draws one full-width channel button, which shows a check mark and the selected state when the
 * entry's lockKey is in childSelected.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
private fun LazyItemScope.ChannelPickItem(
    items: List<ChannelEntry>,
    childSelected: Set<String>,
    context: Context,
    index: Int
) {
    // A click flips the permit by calling AiProfiles.allowChild with the opposite of the entry's
    // membership in childSelected at the time this item was composed.
    TvActionButton(
        text = "${if (items[index].lockKey in childSelected) "✓ " else ""}${items[index].channel.name}",
        modifier = Modifier.fillMaxWidth(),
        selected = items[index].lockKey in childSelected,
        onClick = {
            val entry = items[index]
            AiProfiles.allowChild(
                context,
                entry,
                entry.lockKey !in childSelected
            )
        }
    )
}
