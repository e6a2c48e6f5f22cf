/*
 * Key function that returns null whatever item it is given.
 */
package tv.aldaria.foundation.ui

private object NullItemKeySelector : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
