/*
 * Summarizes one playlist by id, name, and its channel and group counts.
 */
package tv.aldaria.foundation.ui

data class M3uPlaylist(
    val id: String,
    val name: String,
    val channelCount: Int,
    val groupCount: Int
)
