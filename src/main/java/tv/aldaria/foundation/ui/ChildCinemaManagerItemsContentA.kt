/*
 * Renders row i of a lazy list as a full-width button titled with that card; a click selects the
 * card for review by writing it into shared state and resetting the review fields.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class ChildCinemaManagerItemsContentA(private val items: List<JSONObject>, private val review: MutableState<JSONObject?>, private val checked: MutableState<Boolean>, private val verifiedAge: MutableIntState, private val isAnime: MutableState<Boolean>) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        i: Int
    ) {
        val card = items[i]
        TvActionButton(
            text = LampaMemory.title(card),
            modifier = Modifier.fillMaxWidth()
        ) {
            review.value = card
            // Reset on every click so choices made for a previously selected card don't carry
            // over.
            checked.value = false
            verifiedAge.intValue = 6
            // A missing original_language key gives false.
            isAnime.value = card.optString("original_language") == "ja"
        }
    }
}
