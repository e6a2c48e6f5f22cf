package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

/** Поисковый индекс каналов без пометки «для взрослых». */
internal fun adultFreeIndex(entries: MutableState<List<ChannelEntry>>): List<SearchChannel> =
    entries.value.filter { it.adult.not() }.map(::SearchChannel)
