/*
 * Function object that accepts any item and always returns null.
 */
package tv.aldaria.foundation.ui

internal object CinemaDetailsNoKeyStreams : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null

}
