package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

/** Результаты поиска по индексу; при пустом фильтре — все каналы индекса. */
internal fun MutableState<List<SearchChannel>>.searchChildMatches(
    filter: MutableState<String>,
): List<ChannelEntry> {
    val childIndex = this
    // A blank filter (empty or only whitespace) skips searching and returns every indexed entry in
    // index order.
    return if (filter.value.isBlank()) childIndex.value.map { it.entry }
    else searchChannels(childIndex.value, filter.value)
}

/** Name in the child permit-list: the channel with its playlist, since names repeat across playlists. */
internal fun ChannelEntry.safeDisplayName(): String = "${channel.name} · $playlistName"
