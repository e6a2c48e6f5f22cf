/*
 * Downloads playlist text from the trimmed address, stores it with the address, and returns all
 * stored playlists.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

internal fun addPlaylist(store: PlaylistStore, name: MutableState<String>, address: MutableState<String>): Result<List<M3uPlaylist>> = runCatching {
    // A blank or whitespace-only name falls back to a fixed default name.
    val playlistName = name.value.ifBlank { "Плейлист" }
    val trimmedAddress = address.value.trim()
    val text = downloadPlaylist(trimmedAddress)
    store.add(playlistName, text, trimmedAddress)
    store.all()
}
