/*
 * Pairs a channel entry with its name and tvg name, each passed through searchText for matching.
 */
package tv.aldaria.foundation.ui

data class SearchChannel(
    val entry: ChannelEntry,
    val name: String = searchText(entry.channel.name),
    val alias: String = searchText(entry.channel.tvgName)
)
