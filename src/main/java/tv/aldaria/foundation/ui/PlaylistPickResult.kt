/*
 * Reads a content URI's playlist, stores it under a name taken from the URI and returns all stored
 * playlists, with thrown errors caught into the Result.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.net.Uri

internal suspend fun playlistPickResult(
    context: Context,
    uri: Uri,
    store: PlaylistStore,
): Result<List<M3uPlaylist>> = runCatching {
    val text = context.contentResolver.openInputStream(uri)?.use {
        decodePlaylistBytes(readLimited(it))
    } ?: error("Файл недоступен")
    // A last segment of primary:Music/news.m3u yields news.
    val name =
        uri.lastPathSegment.orEmpty().substringAfterLast('/').substringAfterLast(':').substringBeforeLast('.')
    store.add(name.ifBlank { "Плейлист" }, text)
    store.all()
}
