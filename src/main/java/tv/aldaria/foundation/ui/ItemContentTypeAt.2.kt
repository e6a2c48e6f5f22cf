/*
 * Turns an item content-type function into a lookup by list index.
 */
package tv.aldaria.foundation.ui

private class AnyItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
