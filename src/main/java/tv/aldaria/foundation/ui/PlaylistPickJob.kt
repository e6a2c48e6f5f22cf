/*
 * Imports a picked playlist file off the main thread and reports the outcome through Compose
 * state.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickPlaylist(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    store: PlaylistStore,
    playlists: MutableState<List<M3uPlaylist>>,
    error: MutableState<String>,
) {
    busy.value = true
    // On success the list is replaced; a failure without a message stores an empty string.
    withContext(Dispatchers.IO) { playlistPickResult(context, uri, store) }
        .onSuccess { playlists.value = it }
        .onFailure { error.value = it.message ?: "" }
    busy.value = false
}
