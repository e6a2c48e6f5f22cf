/*
 * Key function that yields null for any grid item.
 */
package tv.aldaria.foundation.ui

private object NullGridItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
