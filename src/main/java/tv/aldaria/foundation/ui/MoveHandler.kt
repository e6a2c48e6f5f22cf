/*
 * Adapts move into a two-index callback that forwards the source and target positions with the
 * shared moving ids and index.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

internal class MoveHandler(
    private val movingIds: MutableState<List<String>?>,
    private val movingIndex: MutableState<Int?>,
) : (Int, Int) -> Unit {
    override fun invoke(fromIndex: Int, toIndex: Int) {
        move(movingIds, movingIndex, fromIndex, toIndex)
    }
}
