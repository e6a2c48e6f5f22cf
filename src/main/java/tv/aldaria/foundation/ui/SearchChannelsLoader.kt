/*
 * Collects search channels from the open playlist's entries or, when none is open, from every
 * listed playlist's stored entries.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun searchChannelsLoader(
    playlist: MutableState<M3uPlaylist?>,
    entries: MutableState<List<ChannelEntry>>,
    playlists: MutableState<List<M3uPlaylist>>,
    store: PlaylistStore,
    context: Context,
    layout: BrowseLayout,
): List<SearchChannel> {
    val selected = if (playlist.value != null) {
        entries.value
    } else {
        buildList {
            playlists.value.forEach { playlist ->
                currentCoroutineContext().ensureActive()
                addAll(store.entries(playlist.id, playlist.name))
            }
        }
    }
    // Drops entries the profile disallows or whose group is a deleted category; only the first
    // entry per lockKey is kept.
    return selected
        .filter { AiProfiles.allowed(context, it) }
        .filterNot { layout.deletedCategory(it.playlistId, it.channel.group) }
        .distinctBy { it.lockKey }
        .map { SearchChannel(it) }
}
