/*
 * Looks up the content type of the reminder at an index; an out-of-range index throws.
 */
package tv.aldaria.foundation.ui

internal class StripContentTypeFull(
    private val contentType: (EpgReminder) -> Any?,
    private val items: List<EpgReminder>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
