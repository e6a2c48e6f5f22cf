/*
 * Exposes one shared browse index cache with the default size as a top-level value.
 */
@file:JvmName("PlaylistBrowseIndexKt")

package tv.aldaria.foundation.ui

val playlistBrowseIndexes = PlaylistBrowseIndexCache()
