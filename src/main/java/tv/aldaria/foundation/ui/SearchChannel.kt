package tv.aldaria.foundation.ui

/**
 * Search keys are computed once, at construction, from the channel name and tvgName.
 */
internal data class SearchChannel(
    val entry: ChannelEntry,
    val name: String = entry.channel.name.searchText(),
    val alias: String = entry.channel.tvgName.searchText()
)
