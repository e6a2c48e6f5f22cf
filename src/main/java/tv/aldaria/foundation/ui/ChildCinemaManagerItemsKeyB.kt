/*
 * Turns a per-card key lambda into an index lookup over items.
 */
package tv.aldaria.foundation.ui

import org.json.JSONObject

internal class ChildCinemaManagerItemsKeyB(private val key: (JSONObject) -> Any, private val items: List<JSONObject>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
