/*
 * Stateless function object; each call ignores the given item and returns null.
 */
package tv.aldaria.foundation.ui

internal object CinemaDetailsNoKeyStrings : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null

}
