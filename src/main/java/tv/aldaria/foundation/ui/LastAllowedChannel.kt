/*
 * Finds the first recent channel the given profile may watch, or null if none.
 */
package tv.aldaria.foundation.ui

import android.content.Context

internal class LastAllowedChannel(private val library: ChannelLibrary, private val context: Context, private val profile: ViewerKind) {
    fun find(): ChannelEntry? = library.recent().firstOrNull { AiProfiles.allowed(context, it, profile) }
}
