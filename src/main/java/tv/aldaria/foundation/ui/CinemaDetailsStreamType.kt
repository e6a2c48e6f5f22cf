/*
 * Turns a list index into contentType(items[index]) using the stored function and list.
 */
package tv.aldaria.foundation.ui

internal class CinemaDetailsStreamType<T>(private val contentType: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any = contentType(items[itemIndex])
}
