/*
 * Holds a context and a channel entry; invoking it calls aiCurrentProgram with both.
 */
package tv.aldaria.foundation.ui

import android.content.Context

internal class CurrentProgramLoader(
    private val context: Context,
    private val entry: ChannelEntry,
) {
    operator fun invoke() = aiCurrentProgram(context, entry)
}
