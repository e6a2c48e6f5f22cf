/*
 * Index-based key function: each call reads items[index] and returns the key computed for that
 * item.
 */
package tv.aldaria.foundation.ui

import org.json.JSONObject

internal class ItemKeyAt(private val key: (JSONObject) -> Any, private val items: List<JSONObject>) : (Int) -> Any {
                        override fun invoke(index: Int): Any {
                            return key.invoke(items[index])
                        }
                    }
