/*
 * Packs the move state, the layout and both selection indices into a no-argument callback that
 * hands them all to finishMove by name. A caller can then pass the finishing step around as a
 * plain function value.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class FinishMoveHandler(
    private val movingScope: MutableState<String?>,
    private val layout: BrowseLayout,
    private val movingIndex: MutableState<Int?>,
    private val selectedCategory: MutableIntState,
    private val selectedChannel: MutableIntState,
    private val movingIds: MutableState<List<String>?>,
) : () -> Unit {
    override fun invoke() {
        finishMove(
            movingScope = movingScope,
            layout = layout,
            movingIndex = movingIndex,
            selectedCategory = selectedCategory,
            selectedChannel = selectedChannel,
            movingIds = movingIds,
        )
    }
}
