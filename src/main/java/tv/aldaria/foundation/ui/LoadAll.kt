/*
 * Reads all stored playlists, turning a thrown failure into a failed Result.
 */
package tv.aldaria.foundation.ui

internal fun loadAll(store: PlaylistStore): Result<List<M3uPlaylist>> = runCatching { store.all() }
