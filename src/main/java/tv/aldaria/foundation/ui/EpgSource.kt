/*
 * One EPG source URL with its flags, owners, status and update time.
 */
package tv.aldaria.foundation.ui

data class EpgSource(
    val url: String,
    val manual: Boolean = false,
    val owners: Set<String> = emptySet(),
    val enabled: Boolean = true,
    val status: String = "В очереди",
    val updated: Long = 0
)
