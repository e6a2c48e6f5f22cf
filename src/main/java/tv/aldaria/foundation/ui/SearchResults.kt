package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

/** Результаты поиска по индексу; при пустом фильтре — все каналы индекса. */
internal fun searchResults(
    filter: MutableState<String>,
    childIndex: MutableState<List<SearchChannel>>
): List<ChannelEntry> {
    // A blank filter (empty or only whitespace) skips searching and returns every indexed entry in
    // index order.
    return if (filter.value.isBlank()) childIndex.value.map { it.entry }
    else searchChannels(childIndex.value, filter.value)
}
