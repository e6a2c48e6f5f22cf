/*
 * A key function that returns null for every item.
 */
package tv.aldaria.foundation.ui

private object ItemsDefaultKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
