/*
 * Turns a list index into the key computed for the item at that index.
 */
package tv.aldaria.foundation.ui

private class ItemsKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
