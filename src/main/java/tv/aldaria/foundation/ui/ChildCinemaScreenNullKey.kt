/*
 * Public function object that ignores its argument and returns null.
 */
package tv.aldaria.foundation.ui

object ChildCinemaScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
