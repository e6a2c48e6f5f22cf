/*
 * Reuses the last index while the new list has the same size and the same lockKey and playlistName
 * at each position. Otherwise it builds a new index and stores it.
 */
package tv.aldaria.foundation.ui

/** Синхронизированный кеш индекса каналов. */
internal class YulaChannelIndexCache {
    private var cached: YulaChannelIndex? = null

    @Synchronized
    fun get(entries: List<ChannelEntry>, check: () -> Unit = {}): YulaChannelIndex {
        val current = cached
        if (current != null && current.entries.size == entries.size &&
            current.entries.indices.all {
                current.entries[it].lockKey == entries[it].lockKey &&
                    current.entries[it].playlistName == entries[it].playlistName
            }
        ) return current
        return YulaChannelIndex(entries, check).also { cached = it }
    }
}
