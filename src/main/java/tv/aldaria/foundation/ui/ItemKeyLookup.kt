/*
 * Same index-to-key adaptation as ItemKeyAt, but over a list of strings.
 */
package tv.aldaria.foundation.ui

internal class ItemKeyLookup(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
                        override fun invoke(index: Int): Any {
                            return key.invoke(items[index])
                        }
                    }
