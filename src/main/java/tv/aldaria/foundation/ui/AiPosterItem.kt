/*
 * Shows one poster from a JSON item list as a fixed 110 dp by 150 dp card with captions. A click
 * runs CinemaOpenByBackend, which gets the item, the viewer profile and the five shared cinema
 * state holders (query, card, resume flag, recommendation, open flag), so every poster writes to
 * the same state.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class AiPosterItem(
    private val items: List<JSONObject>,
    private val profile: ViewerKind,
    private val cinemaQuery: MutableState<String>,
    private val cinemaCard: MutableState<String?>,
    private val cinemaResume: MutableState<Boolean>,
    private val cinemaRecommendation: MutableState<String?>,
    private val cinemaOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be inside items; an out-of-range index throws.
        val item = items[index]
        val modifier = Modifier.width(110.dp)
        val height = 150.dp
        // The handler is kept across recompositions and rebuilt only when profile or item changes;
        // the state holders are not keys.
        val onClick = remember(profile, item) {
            CinemaOpenByBackend(
                item,
                profile,
                cinemaQuery,
                cinemaCard,
                cinemaResume,
                cinemaRecommendation,
                cinemaOpen,
            )
        }
        MoviePosterCard(item = item, modifier = modifier, height = height, showCaptions = true, onClick = onClick)
    }
}
