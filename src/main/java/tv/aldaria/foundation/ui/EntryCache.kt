/*
 * Caches parsed playlist entries by key in an LRU whose 40,000 budget counts entries, each item
 * weighing 1 to 20,000.
 */
package tv.aldaria.foundation.ui

import android.util.LruCache

internal object EntryCache {
    data class Cached(val data: PlaylistData, val name: String, val signature: String, val entries: List<ChannelEntry>)
    val values = object : LruCache<String, Cached>(40_000) { override fun sizeOf(key: String, value: Cached): Int = value.entries.size.coerceIn(1, 20_000) }
}
