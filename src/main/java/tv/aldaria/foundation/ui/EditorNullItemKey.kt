/*
 * Accepts any item and always returns null, ignoring its argument.
 */
package tv.aldaria.foundation.ui

internal object EditorNullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
