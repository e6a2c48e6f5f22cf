/*
 * Turns a list index into the content type of the item at that index.
 */
package tv.aldaria.foundation.ui

private class ItemsContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
