/*
 * Keeps one process-wide clock position in a state flow that binds lazily to a private
 * SharedPreferences file on the first state() call. A change listener copies writes to the
 * position key into the flow. set() updates the flow at once and then persists the value.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

/** Persists the player clock position and exposes it via [state]. */
object PlayerClockSettings {
    private val value = MutableStateFlow(ClockPosition.TOP_RIGHT)
    private var pref: SharedPreferences? = null
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
        if (key == "position") value.value = read(sp)
    }

    /**
     * A missing key or an unknown name falls back to TOP_RIGHT.
     */
    private fun read(sp: SharedPreferences) =
        runCatching { ClockPosition.valueOf(sp.getString("position", ClockPosition.TOP_RIGHT.name) ?: "") }
            .getOrDefault(ClockPosition.TOP_RIGHT)

    @Synchronized
    fun state(context: Context): MutableStateFlow<ClockPosition> {
        if (pref == null) {
            val sp = context.applicationContext.getSharedPreferences("a4_player_clock", Context.MODE_PRIVATE)
            value.value = read(sp)
            sp.registerOnSharedPreferenceChangeListener(listener)
            pref = sp
        }
        return value
    }

    fun set(context: Context, position: ClockPosition) {
        // Binds the preferences first so that the non-null assertion below holds.
        state(context)
        value.value = position
        pref!!.edit().putString("position", position.name).apply()
    }
}
