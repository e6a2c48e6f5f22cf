/*
 * Stacks three text lines for a reminder tile: the white title, then the channel name with the
 * programme stamp, then the lead time.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.ReminderTileContent(reminder: EpgReminder) {
    Text(text = reminder.program.title, color = Color.White)
    Text(
        text = reminder.channel.channel.name + " · " + epgProgrammeStamp(reminder.program),
        color = tvMuted, fontSize = 12.sp,
    )
    // An advance of 0 gives the at-start label; any other value, such as 10, is shown as that many
    // minutes before.
    Text(
        text = if (reminder.advance == 0) "К началу" else "За ${reminder.advance} минут",
        color = tvMuted, fontSize = 12.sp,
    )
}
