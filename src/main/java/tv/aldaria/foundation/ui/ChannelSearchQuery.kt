package tv.aldaria.foundation.ui

/** Runs the channel search for [query] over [index] from a coroutine. */
internal suspend fun channelSearchQuery(
    index: List<SearchChannel>,
    query: String,
): List<ChannelEntry> =
    searchChannels(index, query)
