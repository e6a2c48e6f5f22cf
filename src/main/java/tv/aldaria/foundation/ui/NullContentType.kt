/*
 * Content-type function that returns null for every JSON item, whatever it contains.
 */
package tv.aldaria.foundation.ui

import org.json.JSONObject

internal object NullContentType : (JSONObject) -> Any? {
                        override fun invoke(item: JSONObject): Any? {
                            return null
                        }
                    }
