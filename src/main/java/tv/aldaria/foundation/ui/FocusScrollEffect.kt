package tv.aldaria.foundation.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Скроллит плейлист к элементу [index] и возвращает фокус в элемент.
 *
 * Между прокруткой и запросом фокуса ждёт один кадр.
 * Ошибки запроса фокуса игнорируются.
 */
suspend fun focusPlaylistItem(
    state: LazyListState,
    index: Int,
    requesters: List<FocusRequester>,
) {
    state.scrollToItem(index)
    // One frame lets the scrolled-to item compose and attach its requester.
    withFrameNanos { }
    // An index outside requesters is caught here too.
    runCatching { requesters[index].requestFocus() }
}
