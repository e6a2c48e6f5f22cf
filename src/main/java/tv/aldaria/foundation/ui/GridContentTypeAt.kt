/*
 * Maps a grid index to its item, then to that item's content type.
 */
package tv.aldaria.foundation.ui

private class GridContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
