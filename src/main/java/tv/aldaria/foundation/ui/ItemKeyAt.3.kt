/*
 * Turns an item key function into a key lookup by list index.
 */
package tv.aldaria.foundation.ui

private class ItemKeySelectorAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
