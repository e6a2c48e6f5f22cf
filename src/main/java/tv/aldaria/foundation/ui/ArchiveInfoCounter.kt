/*
 * Reports how many stored channels declare archive parameters, or a fixed fallback text if loading
 * or counting throws.
 */
package tv.aldaria.foundation.ui

internal suspend fun archiveInfoCounter(store: PlaylistStore, playlist: M3uPlaylist): String =
    runCatching {
        val data = store.data(playlist.id)
        // A channel with either field non-blank counts once.
        val withArchive = data.channels.count { it.catchup.isNotBlank() || it.catchupSource.isNotBlank() }
        "Архив объявлен в плейлисте: $withArchive из ${data.channels.size} каналов"
    }.getOrDefault("Параметры архива не прочитаны")
