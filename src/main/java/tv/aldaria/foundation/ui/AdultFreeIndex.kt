package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

/** Поисковый индекс каналов без пометки «для взрослых». */
internal fun MutableState<List<ChannelEntry>>.searchChildIndex(): List<SearchChannel> =
    value.filter { it.adult.not() }.map(::SearchChannel)
