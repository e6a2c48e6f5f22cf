/*
 * Merges loaded pages without duplicate keys and decides when to request another page.
 */
package tv.aldaria.foundation.ui

internal fun <T> cinemaAppendDistinct(existing: List<T>, incoming: List<T>, key: (T) -> String): List<T> {
    val seen = HashSet<String>(); val result = mutableListOf<T>()
    // The first item per key wins, so existing entries beat incoming duplicates.
    for (item in existing + incoming) if (seen.add(key(item))) result += item
    return result
}

/**
 * Under 12 items, loading continues even when not near the end; three empty pages stop it.
 */
internal fun cinemaShouldAppend(
    busy: Boolean, checking: Boolean, local: Boolean, detailsOpen: Boolean, hasMore: Boolean,
    error: Boolean, emptyPages: Int, count: Int, nearEnd: Boolean
): Boolean = !busy && !checking && !local && !detailsOpen && hasMore && !error && emptyPages < 3 && (count < 12 || nearEnd)
