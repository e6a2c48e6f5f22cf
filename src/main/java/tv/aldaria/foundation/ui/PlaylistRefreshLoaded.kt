/*
 * Re-fetches a stored playlist from a new source and returns the updated playlist, its rebuilt
 * channel entries and the full stored list.
 */
package tv.aldaria.foundation.ui

import android.content.Context

internal suspend fun refreshLoaded(
    store: PlaylistStore,
    playlist: M3uPlaylist,
    newSource: String,
    context: Context,
    layout: BrowseLayout,
): Triple<M3uPlaylist, List<ChannelEntry>, List<M3uPlaylist>> {
    val (updated, data) = store.refresh(playlist.id, newSource)
    return Triple(
        updated,
        playlistIndex(store, context, layout, updated, data).entries,
        store.all(),
    )
}
