/*
 * Builds a filtered, group-keyed browse index from a channel list for one viewer kind and keeps
 * recent results. A lookup reuses a stored index when the same list instance and equal filter sets
 * match, and moves it to the newest position. Otherwise it rebuilds the index, replaces that
 * list's entry and trims the oldest entries.
 */
package tv.aldaria.foundation.ui

class PlaylistBrowseIndexCache(private val maxChannels: Int = 40_000) {
    private data class Cached(
        val source: List<ChannelEntry>,
        val kind: ViewerKind,
        val allowed: Set<String>,
        val hidden: Set<String>,
        val index: PlaylistBrowseIndex,
    )

    private val cached = mutableListOf<Cached>()

    @Synchronized
    fun get(
        source: List<ChannelEntry>,
        kind: ViewerKind,
        allowed: Set<String>,
        hidden: Set<String>,
    ): PlaylistBrowseIndex {
        /**
         * The source matches by identity, so an equal but separate list rebuilds the index.
         */
        val found = cached.indexOfFirst {
            it.source === source &&
                it.kind == kind &&
                it.allowed == allowed &&
                it.hidden == hidden
        }
        if (found >= 0) {
            val item = cached.removeAt(found)
            cached.add(item)
            return item.index
        }

        /**
         * Adult entries pass only for ADULT viewers, and CHILD viewers also need the entry's
         * lockKey in allowed.
         */
        val filtered = source.filter { entry ->
            entry.channel.group !in hidden &&
                (kind == ViewerKind.ADULT || !entry.adult) &&
                (kind != ViewerKind.CHILD || entry.lockKey in allowed)
        }
        val itemsByGroup = filtered.groupBy { it.channel.group }
        val index = PlaylistBrowseIndex(filtered, itemsByGroup)
        cached.removeAll { it.source === source }
        cached.add(Cached(source, kind, allowed.toSet(), hidden.toSet(), index))
        // Keep at most two entries, and only the newest one when their sources together exceed maxChannels.
        while (cached.size > 1 && (cached.size > 2 || cached.sumOf { it.source.size } > maxChannels)) {
            cached.removeAt(0)
        }
        return index
    }
}
