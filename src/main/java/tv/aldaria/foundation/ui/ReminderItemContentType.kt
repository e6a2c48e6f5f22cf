/*
 * Maps a lazy-list index to the content type of that index's minute value.
 */
package tv.aldaria.foundation.ui

class ReminderItemContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
