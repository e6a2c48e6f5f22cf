/*
 * Chooses browse entries from the open playlist's index or from the current entries, and pairs
 * them with a snapshot.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun loadedEntriesBrowse(
    library: ChannelLibrary,
    playlist: MutableState<M3uPlaylist?>,
    store: PlaylistStore,
    context: Context,
    layout: BrowseLayout,
    entries: MutableState<List<ChannelEntry>>,
): Pair<List<ChannelEntry>, BrowseSnapshot> {
    val browseIndex = playlist.value?.let { playlistIndex(store, context, layout, it) }
    // Without an open playlist, the current entries are grouped by channel group.
    val loadedEntries = browseIndex?.entries ?: entries.value
    // The index's grouping takes precedence; groupBy keeps each group's entries in their original
    // order.
    val groups = browseIndex?.groups ?: loadedEntries.groupBy { it.channel.group }
    return loadedEntries to browseSnapshot(loadedEntries, library, groups)
}
