/*
 * Adds a lazy-list section with one tile per AI result. Each item is keyed by aiResultTileKey and
 * grouped for slot reuse by its type.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One full-width tile per AI result; clicking a tile opens that result.
internal fun LazyListScope.aiResultItems(items: List<AiResult>, onOpen: (AiResult) -> Unit) {
    // Lazy-list keys must be unique, so aiResultTileKey has to give each result in the list a
    // distinct key.
    items(
        items,
        key = { item -> aiResultTileKey(item) },
        contentType = { item -> item.type },
    ) { item ->
        val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
        // The identity check on items.first() gives autoFocus only to the first list element. The
        // list cannot be empty here, so first() is safe to call.
        TvTile(
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                onOpen(item)
            },
            autoFocus = item === items.first(),
            contentPadding = 8.dp,
        ) {
            // The clock state is set once, when the item first composes, and is not refreshed in
            // this function.
            TvRecommendationTileContent(item, now)
        }
    }
}
