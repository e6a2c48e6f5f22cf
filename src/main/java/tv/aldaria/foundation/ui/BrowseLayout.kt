/*
 * Keeps per-scope browse overrides (a manual item order, category display names and a hidden flag)
 * in a private SharedPreferences file, with each scope string passed through stableKey to build
 * the preference key. Every write calls LibraryRevision.changed() after the edit is applied.
 * Hidden flags are also cached in a concurrent map. The file also has two grid helpers, one for
 * D-pad focus moves and one for moving a tile.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.view.KeyEvent
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

/** Локальное "мягкое удаление" разделов и ручной порядок сеток ТВ. */
class BrowseLayout(context: Context) {
    private val prefs = context.getSharedPreferences("a4_browse_layout", Context.MODE_PRIVATE)
    private val hidden = ConcurrentHashMap<String, Boolean>()

    /**
     * Items whose key is in the saved order come first, by saved position; the rest follow in
     * their original order. For example, saved ["b","a"] with items a, b, c gives b, a, c.
     * Unreadable JSON gives an empty rank, so the list comes back unchanged.
     */
    fun <T> ordered(scope: String, items: List<T>, key: (T) -> String): List<T> {
        val rank = runCatching {
            val array = JSONArray(prefs.getString("order:${scopeKey(scope)}", "[]"))
            (0 until array.length()).associate { array.getString(it) to it }
        }.getOrDefault(emptyMap())
        if (rank.isEmpty()) return items
        return items
            .mapIndexed { index, item -> index to item }
            .sortedWith(compareBy({ rank[key(it.second)] ?: Int.MAX_VALUE }, { it.first }))
            .map { it.second }
    }

    fun saveOrder(scope: String, ids: List<String>) {
        prefs.edit().putString("order:${scopeKey(scope)}", JSONArray(ids).toString()).apply()
        LibraryRevision.changed()
    }

    fun categoryName(playlist: String, group: String): String =
        prefs.getString("name:${scopeKey("$playlist|$group")}", group) ?: group

    fun renameCategory(playlist: String, group: String, name: String) {
        prefs.edit().putString("name:${scopeKey("$playlist|$group")}", name).apply()
        LibraryRevision.changed()
    }

    fun deletedCategory(playlist: String, group: String): Boolean {
        val id = "$playlist|$group"
        // The first call for an id reads the preference and caches it; later calls only read the
        // cache, which deleteCategory sets before it writes.
        return hidden.getOrPut(id) { prefs.getBoolean("hidden:${scopeKey(id)}", false) }
    }

    fun deleteCategory(playlist: String, group: String) {
        val id = "$playlist|$group"
        hidden[id] = true
        prefs.edit().putBoolean("hidden:${scopeKey(id)}", true).apply()
        LibraryRevision.changed()
    }

    private fun scopeKey(value: String): String = stableKey(value)
}

/** Перемещение фокуса внутри сетки с безопасным возвратом по границам. */
fun gridMoveTarget(index: Int, count: Int, columns: Int, code: Int): Int {
    if (count <= 0) return 0
    var next = index
    when (code) {
        // A move that would cross a row edge or pass the last item keeps the index. For example,
        // with 4 columns and 10 items, DOWN from 8 stays at 8 because 12 is not below 10.
        KeyEvent.KEYCODE_DPAD_LEFT -> if (index % columns > 0) next--
        KeyEvent.KEYCODE_DPAD_RIGHT -> if (index % columns < columns - 1 && index + 1 < count) next++
        KeyEvent.KEYCODE_DPAD_UP -> if (index >= columns) next -= columns
        KeyEvent.KEYCODE_DPAD_DOWN -> if (index + columns < count) next += columns
    }
    return next
}

/** Переставляет плитку в списке; при неверных индексах возвращает исходный список. */
fun <T> moveTile(items: List<T>, from: Int, to: Int): List<T> {
    if (from !in items.indices || to !in items.indices || from == to) return items
    // Because the tile is removed before it is inserted, it lands at index `to` of the result, so
    // [a,b,c] moved from 0 to 2 gives [b,c,a].
    return items.toMutableList().also { it.add(to, it.removeAt(from)) }
}
