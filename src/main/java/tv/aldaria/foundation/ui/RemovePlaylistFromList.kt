/*
 * Removes a playlist from the store, then from the displayed list and the pending-delete state.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removePlaylistFromList(
    store: PlaylistStore,
    playlist: M3uPlaylist,
    playlists: MutableState<List<M3uPlaylist>>,
    delete: MutableState<M3uPlaylist?>,
) {
    // If the delete throws, neither state below is changed.
    withContext(Dispatchers.IO) { store.delete(playlist.id) }
    playlists.value = playlists.value.filterNot { it.id == playlist.id }
    delete.value = null
}
