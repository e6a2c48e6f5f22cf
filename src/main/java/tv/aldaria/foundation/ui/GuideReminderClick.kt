/*
 * Click action that puts its program into the shared reminder state, whatever the program's
 * timing.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

import tv.aldaria.foundation.iptv.EpgProgram

internal class GuideReminderClick(
    private val program: EpgProgram,
    private val reminderProgram: MutableState<EpgProgram?>,
) : () -> Unit {
    override fun invoke() {
        reminderProgram.value = program
    }
}
