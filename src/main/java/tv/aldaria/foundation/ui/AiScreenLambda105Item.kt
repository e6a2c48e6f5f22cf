package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One full-width tile per AI result; clicking a tile opens that result.
fun LazyListScope.aiResultItems(items: List<AiResult>, context: Context, messageState: MutableState<String?>, archiveState: MutableState<List<AiResult>>, selectedState: MutableState<AiResult?>) {
    // Keys must be unique across the list, since Compose rejects duplicate keys. contentType lets
    // tiles of the same result type reuse each other's composition while scrolling.
    items(
        items,
        key = { item -> aiResultTileKey(item) },
        contentType = { item -> item.type },
    ) { item ->
        TvTile(
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                openAiResult(context, item, messageState, archiveState, selectedState)
            },
            autoFocus = true,
            contentPadding = 8.dp,
        ) {
            AiResultTileContent(item)
        }
    }
}
