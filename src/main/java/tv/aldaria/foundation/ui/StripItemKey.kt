/*
 * Returns the non-null key for the reminder found at the given index.
 */
package tv.aldaria.foundation.ui

internal class StripItemKey(
    private val key: (EpgReminder) -> Any,
    private val items: List<EpgReminder>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
