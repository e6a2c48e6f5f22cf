/*
 * Maps a list index to the key of the item at that index.
 */
package tv.aldaria.foundation.ui

private class ItemsKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
