/*
 * Key function that returns null whatever item it receives.
 */
package tv.aldaria.foundation.ui

private object PositionalNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
