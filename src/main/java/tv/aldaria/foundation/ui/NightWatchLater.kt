/*
 * Keeps a watch-later list for the active profile in preferences. Each entry is keyed by movie id
 * and holds that movie's JSON.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import org.json.JSONObject

object NightWatchLater {
    private fun prefs(c: Context) =
        c.getSharedPreferences("a4_night_later_${AiProfiles.active(c).name}", Context.MODE_PRIVATE)

    fun contains(c: Context, m: CinemaMovie): Boolean = prefs(c).contains(m.id)

    /** Добавляет фильм в список «смотреть позже» или убирает его оттуда. */
    fun toggle(c: Context, m: CinemaMovie) {
        prefs(c).edit()
            .apply { if (contains(c, m)) remove(m.id) else putString(m.id, movieJson(m).toString()) }
            .apply()
        CinemaState.changed()
    }

    /**
     * Entries that fail to parse are skipped. Movies the store does not allow are hidden but stay
     * stored.
     */
    fun read(c: Context): List<CinemaMovie> = prefs(c).all.values.mapNotNull {
        runCatching { movieFromJson(JSONObject(it as String)) }.getOrNull()
    }.filter { CinemaStore(c).allowed(it) }
}
