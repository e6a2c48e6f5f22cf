/*
 * Waits 80 ms, then sets the produced state to EpgHub's tile view for the entry. If the producing
 * coroutine is cancelled during the pause, the lookup is skipped.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

internal suspend fun ProduceStateScope<EpgView>.loadEpg(context: Context, entry: ChannelEntry) {
    delay(80)
    value = EpgHub.tileView(context, entry)
}
