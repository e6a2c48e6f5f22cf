/*
 * A constant function: every item, null or not, maps to null.
 */
package tv.aldaria.foundation.ui

internal object StripNullItemKeyFull : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
