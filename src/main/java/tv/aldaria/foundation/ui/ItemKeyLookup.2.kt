/*
 * Maps a list index to the key that key computes for that item.
 */
package tv.aldaria.foundation.ui

private class AnyItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
