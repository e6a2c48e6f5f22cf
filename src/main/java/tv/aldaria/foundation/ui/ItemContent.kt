/*
 * Renders one lazy-list row for a card, with a click that opens the cinema view on the LAMPA
 * backend by writing into the caller's shared cinema states.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

// One list row: a full-width button that opens the cinema view for the card at the given index.
@Composable
internal fun LazyItemScope.ItemContent(items: List<JSONObject>, index: Int, profile: ViewerKind, cinemaQuery: MutableState<String>, cinemaCard: MutableState<String?>, cinemaResume: MutableState<Boolean>, cinemaRecommendation: MutableState<String?>, cinemaOpen: MutableState<Boolean>) {
    // The index must lie within items, or the lookup throws.
    val card = items[index]
    val name = LampaMemory.title(card)
    // The profile and card are the keys, so the action is rebuilt only when one of them changes;
    // if new state holders are passed with the same profile and card, the old ones stay captured.
    val action = remember(profile, card) {
        CinemaOpenLampaA(card, profile, cinemaQuery, cinemaCard, cinemaResume, cinemaRecommendation, cinemaOpen)
    }
    TvActionButton(name, Modifier.fillMaxWidth(), onClick = action)
}
