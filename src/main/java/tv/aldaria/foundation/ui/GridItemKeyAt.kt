/*
 * Derives a grid item's key by looking up the item at index.
 */
package tv.aldaria.foundation.ui

private class GridItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
