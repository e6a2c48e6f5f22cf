/*
 * Turns a per-movie key function into an index-based one by reading the movie at that index from
 * the list.
 */
package tv.aldaria.foundation.ui

internal class NightMediaItemKeys(
    private val items: List<CinemaMovie>,
    private val key: (CinemaMovie) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
