/*
 * Key function that returns null for every item, whatever its value.
 */
package tv.aldaria.foundation.ui

internal object NightMediaNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
