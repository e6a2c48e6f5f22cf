/*
 * Renders row i as a full-width delete button labelled with the card's title; a click passes that
 * card and the context to ChildCinema.remove.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class ChildCinemaManagerItemsDeleteContentC(private val items: List<JSONObject>, private val context: Context) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        i: Int
    ) {
        // items is indexed directly, so i must lie within its bounds or the lookup throws.
        val card = items[i]
        TvActionButton(
            text = "Удалить: ${LampaMemory.title(card)}",
            modifier = Modifier.fillMaxWidth()
        ) { ChildCinema.remove(context, card) }
    }
}
