/*
 * Draws the reminder at an index as a fixed-width tile at least 68 dp tall with 7 dp corners; a
 * click or an INFO or MENU release toggles the shared menu for it.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun StripReminderItem(
    index: Int,
    items: List<EpgReminder>,
    width: Dp,
    menu: MutableState<EpgReminder?>,
) {
    val r = items[index]
    // In onPreviewKeyEvent, INFO and MENU can be consumed before ordinary key handlers see them,
    // while other keys return false and pass on.
    TvTile(
        modifier = Modifier.width(width).heightIn(min = 68.dp)
            .onPreviewKeyEvent(remember(r) { MenuKeyHandler(r, menu) }),
        onClick = remember(r) { ToggleMenuAction(r, menu) },
        cornerRadius = 7.dp,
        focusColor = Color(0xFF86D4FF),
        focusBorder = true,
    ) {
        ReminderTileContent(r)
    }
}
