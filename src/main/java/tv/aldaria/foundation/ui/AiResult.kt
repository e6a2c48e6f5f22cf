/*
 * Holds a channel entry with an optional program, and derives keys and a title from them.
 */
package tv.aldaria.foundation.ui

import tv.aldaria.foundation.iptv.EpgProgram

data class AiResult(
    val entry: ChannelEntry,
    val program: EpgProgram? = null,
    val reason: String = "",
    val score: Double = 0.0,
) {
    /**
     * Uses start time 0 when there is no program.
     */
    val id: String
        get() = stableKey(entry.lockKey + "|" + title + "|" + (program?.startTime ?: 0L))

    val contentId: String
        get() = stableKey("title|" + aiText(title))

    val title: String
        get() = program?.title ?: entry.channel.name
}
