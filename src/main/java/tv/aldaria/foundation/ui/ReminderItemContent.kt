/*
 * Renders one row of a reminder lead-time list. The index selects a minute offset from items. If
 * that lead time before the program starts is still ahead, the row is a full-width button that
 * runs SaveReminderAction, which receives the shared advance, conflict and error states. Otherwise
 * the row is muted text.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import tv.aldaria.foundation.iptv.EpgProgram

class ReminderItemContent(
    private val items: List<Int>,
    private val program: EpgProgram,
    private val context: Context,
    private val channel: ChannelEntry,
    private val onDismiss: () -> Unit,
    private val advance: MutableIntState,
    private val conflict: MutableState<EpgReminder?>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val mins = items[index]
        val label = if (mins == 0) "К началу" else "За $mins минут"
        // Minutes are turned into milliseconds before comparing; e.g. mins = 15 subtracts 900000
        // ms, so the button appears only while now is more than 15 minutes before startTime.
        val isFuture = (program.startTime - mins * 60_000L) > System.currentTimeMillis()
        if (isFuture) {
            TvActionButton(
                text = label,
                onClick = remember(context, channel, program, onDismiss, mins) {
                    SaveReminderAction(mins, context, channel, program, onDismiss, advance, conflict, error)
                },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            Text(text = label + " · время прошло", color = tvMuted, fontSize = 13.sp)
        }
    }
}
