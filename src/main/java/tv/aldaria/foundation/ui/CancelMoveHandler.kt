/*
 * Packs the three move-state holders into a no-argument callback that passes them to cancelMove.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

internal class CancelMoveHandler(
    private val movingScope: MutableState<String?>,
    private val movingIndex: MutableState<Int?>,
    private val movingIds: MutableState<List<String>?>,
) : () -> Unit {
    override fun invoke() {
        cancelMove(movingScope, movingIndex, movingIds)
    }
}
