package tv.aldaria.foundation.ui

import org.json.JSONObject

/**
 * Maps a list index to the key of the item at that index.
 */
internal class ChildCinemaManagerItemsKeyC(private val key: (JSONObject) -> Any, private val items: List<JSONObject>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        // Throws IndexOutOfBoundsException when p1 is outside items.
        return key(items[p1])
    }
}
