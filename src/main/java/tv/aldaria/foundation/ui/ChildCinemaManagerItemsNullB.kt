/*
 * Function object that ignores its argument and always returns null.
 */
package tv.aldaria.foundation.ui

internal object ChildCinemaManagerItemsNullB : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
