/*
 * Draws the reminder at an index as a full-width tile; clicking it or releasing INFO or MENU
 * toggles the shared menu for that reminder.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent

@Composable
internal fun StripFullWidthItem(
    index: Int,
    items: List<EpgReminder>,
    menu: MutableState<EpgReminder?>,
) {
    val r = items[index]
    // Both handlers are remembered per reminder, so they are rebuilt only when the item at this
    // index changes.
    TvTile(
        modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(remember(r) { MenuKeyHandler(r, menu) }),
        onClick = remember(r) { ToggleMenuAction(r, menu) },
        focusColor = Color(0xFF86D4FF),
        focusBorder = true,
    ) {
        ReminderTileContent(r)
    }
}
