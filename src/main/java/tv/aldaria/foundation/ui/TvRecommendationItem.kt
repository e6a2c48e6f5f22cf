/*
 * Shows one recommendation from the list as a fixed-width clickable TvTile. The tile is tagged
 * with the result id for UI tests, and the shared now state is passed on to its content.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Single card of the recommendation row, shown for the item at the given index.
@Composable
internal fun LazyItemScope.TvRecommendationItem(
    items: List<AiResult>,
    index: Int,
    cardWidth: Dp,
    fontScale: Float,
    onOpen: (AiResult) -> Unit,
    now: MutableLongState,
) {
    // The index must be within items, or this throws.
    val result = items[index]
    // The minimum height grows with font scale, e.g. 142.dp at scale 1.3 gives 184.6.dp.
    val modifier = Modifier
        .width(cardWidth)
        .heightIn(min = 142.dp * fontScale)
        .testTag("ai_tv_card_${result.id}")
    // Remembered so the click lambda stays the same instance while onOpen and result are
    // unchanged.
    val onClick = androidx.compose.runtime.remember(onOpen, result) { { onOpen(result) } }
    TvTile(
        modifier = modifier,
        onClick = onClick,
        cornerRadius = 8.dp,
        glowWhenUnfocused = true,
        contentPadding = 8.dp,
    ) {
        TvRecommendationTileContent(
            result = result,
            now = now,
        )
    }
}
