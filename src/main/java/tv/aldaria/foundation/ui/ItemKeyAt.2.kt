/*
 * Computes a key for the item at a given list index.
 */
package tv.aldaria.foundation.ui

private class AnyItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
