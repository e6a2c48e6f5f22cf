/*
 * Wraps a per-movie span function as the index-based span lambda that a lazy grid calls for each
 * item.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class NightMediaItemSpans(
    private val items: List<CinemaMovie>,
    private val span: (LazyGridItemSpanScope, CinemaMovie) -> GridItemSpan,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
