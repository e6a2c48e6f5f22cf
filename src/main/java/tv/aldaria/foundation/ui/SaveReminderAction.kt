/*
 * Binds one lead-time choice to the dialog's context, channel, programme, dismiss callback and
 * state holders, giving a no-argument action that calls saveReminder.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import tv.aldaria.foundation.iptv.EpgProgram

internal class SaveReminderAction(
    private val minutes: Int,
    private val context: Context,
    private val channel: ChannelEntry,
    private val program: EpgProgram,
    private val onDismiss: () -> Unit,
    private val advance: MutableIntState,
    private val conflict: MutableState<EpgReminder?>,
    private val error: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Minutes are passed last, and the state holders are shared by reference, so writes to
        // them reach the caller.
        saveReminder(context, channel, program, onDismiss, advance, conflict, error, minutes)
    }
}
