package tv.aldaria.foundation.ui

/** Playlist channel entries together with their grouping by group name. */
data class PlaylistBrowseIndex(
    val entries: List<ChannelEntry>,
    val groups: Map<String, List<ChannelEntry>>,
)
