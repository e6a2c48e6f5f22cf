/*
 * Suspend callable that loads the EPG view for one fixed context and channel entry by delegating
 * to EpgHub.view.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope

private class EpgViewLoader(
    private val context: Context,
    private val entry: ChannelEntry
) {
    suspend operator fun invoke(scope: CoroutineScope): EpgView =
        EpgHub.view(context, entry)
}
