package tv.aldaria.foundation.ui

/** Resolves the lazy-list content type of the item at the given index. */
internal class CinemaDetailsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
