/*
 * Builds a list of cleaned channel names that lines up by position with entries, calling check
 * every 128 entries. Matched name positions are mapped back to their entries.
 */
package tv.aldaria.foundation.ui

/** Индекс имён каналов для поиска по запросу. */
internal class YulaChannelIndex(
    val entries: List<ChannelEntry>,
    check: () -> Unit = {},
) {
    private val names = ArrayList<String>(entries.size)
        .apply {
            for ((index, entry) in entries.withIndex()) {
                if (index % 128 == 0) check()
                add(yulaChannelName(entry.channel.name).removeSuffix(" канал").trim())
            }
        }

    fun matches(query: String): List<ChannelEntry> =
        yulaNormalizedChannelMatches(query, names).map(entries::get)
}
