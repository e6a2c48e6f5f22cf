/*
 * Loads a playlist's stored data, indexes it for the browse layout, and returns the indexed
 * entries with a snapshot built from them.
 */
package tv.aldaria.foundation.ui

import android.content.Context

internal fun openPlaylistLoaded(
    store: PlaylistStore,
    playlist: M3uPlaylist,
    library: ChannelLibrary,
    context: Context,
    layout: BrowseLayout,
): Pair<List<ChannelEntry>, BrowseSnapshot> {
    val data = store.data(playlist.id)
    val browseIndex = playlistIndex(store, context, layout, playlist, data)
    val snapshot = browseSnapshot(browseIndex.entries, library, browseIndex.groups)
    return browseIndex.entries to snapshot
}
