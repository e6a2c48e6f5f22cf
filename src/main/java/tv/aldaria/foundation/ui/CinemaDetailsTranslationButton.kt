/*
 * Composable list row that shows one translation name from items as a full-width button; clicking
 * it runs CinemaTranslationSelect, which switches the translation and may move the season and
 * episode. The handler is remembered against the name and the translation, resolved, season and
 * episode states.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.CinemaDetailsTranslationButton(
    items: List<String>,
    itemIndex: Int,
    translationState: MutableState<String>,
    resolvedState: MutableState<CinemaMovie>,
    seasonState: MutableIntState,
    episodeState: MutableIntState,
    pickState: MutableState<String>,
) {
    // itemIndex must lie within items, or the lookup throws.
    val t = items[itemIndex]
    TvActionButton(
        text = t,
        onClick = remember(translationState, t, resolvedState, seasonState, episodeState) {
            CinemaTranslationSelect(t, translationState, resolvedState, seasonState, episodeState, pickState)
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
