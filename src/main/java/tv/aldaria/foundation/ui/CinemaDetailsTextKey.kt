/*
 * Turns a list index into key(items[index]); an out-of-range index throws.
 */
package tv.aldaria.foundation.ui

internal class CinemaDetailsTextKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
