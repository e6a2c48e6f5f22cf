/*
 * Runs addPlaylist on the IO dispatcher while busy is true. On success it shows the returned list;
 * on failure it shows the error message.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePlaylist(busy: MutableState<Boolean>, store: PlaylistStore, name: MutableState<String>, address: MutableState<String>, playlists: MutableState<List<M3uPlaylist>>, error: MutableState<String>) {
    busy.value = true
    val result = withContext(Dispatchers.IO) { addPlaylist(store, name, address) }
    val value = result.getOrNull()
    if (value != null) playlists.value = value
    // A failure without a message stores an empty string.
    result.onFailure { error.value = it.message ?: "" }
    busy.value = false
}
