/*
 * Key function that returns null for every string, whatever its value.
 */
package tv.aldaria.foundation.ui

internal object NullItemKey : (String) -> Any? {
                        override fun invoke(item: String): Any? {
                            return null
                        }
                    }
