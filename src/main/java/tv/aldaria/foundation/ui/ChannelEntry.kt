/*
 * Ties a channel to its playlist and derives stableKey strings for favorites, recents and locks.
 */
package tv.aldaria.foundation.ui

data class ChannelEntry(
    val playlistId: String,
    val playlistName: String,
    val channel: M3uChannel
) {
    val key: String = stableKey("$playlistId|${channel.url}")

    val lockKey: String = stableKey("$playlistId|${channel.group}|${channel.name}|${channel.url}")

    /**
     * Matches the key folderLocked builds for a null group.
     */
    val playlistLockKey by lazy { stableKey("$playlistId|") }

    val groupLockKey by lazy { stableKey("$playlistId|${channel.group}") }
    val adult: Boolean = aiIsAdult("${channel.name} ${channel.group}")
}
