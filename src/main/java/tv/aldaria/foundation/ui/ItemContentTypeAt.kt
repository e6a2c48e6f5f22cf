/*
 * Turns a per-item content-type function into an index-based one by reading items[index] on each
 * call.
 */
package tv.aldaria.foundation.ui

import org.json.JSONObject

internal class ItemContentTypeAt(private val contentType: (JSONObject) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? {
                        override fun invoke(index: Int): Any? {
                            return contentType.invoke(items[index])
                        }
                    }
