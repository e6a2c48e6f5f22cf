/*
 * Turns a per-item content-type function into one that takes a list position.
 */
package tv.aldaria.foundation.ui

private class ChannelPickContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any) -> Any? {
    override fun invoke(position: Any): Any? {
        // A position that is not a Number fails the cast and throws.
        return invoke((position as Number).toInt())
    }

    operator fun invoke(i: Int): Any? = contentType(items[i])
}
