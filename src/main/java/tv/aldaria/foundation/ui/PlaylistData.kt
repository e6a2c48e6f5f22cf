/*
 * Holds playlist channels and EPG URLs, and computes distinct group names once, in first-seen
 * order.
 */
package tv.aldaria.foundation.ui

data class PlaylistData(
    val channels: List<M3uChannel>,
    val epgUrls: List<String>,
) {
    val groupNames: Set<String> by lazy { channels.mapTo(linkedSetOf()) { it.group } }
}
