/*
 * A function object that ignores its argument and always returns null.
 */
package tv.aldaria.foundation.ui

private object VoidNullItemKey : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? = null
}
