/*
 * Keeps the chosen tile focus style in one process-wide StateFlow. The first call to state loads
 * the stored name from private SharedPreferences, and set updates both the flow and the stored
 * value.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

object TileFocusAppearance {
    private var prefs: SharedPreferences? = null
    private val value = MutableStateFlow(TileFocusStyle.YELLOW)

    /**
     * Synchronized so only one caller can load the preferences. A missing name becomes "" through
     * orEmpty, and valueOf throws on it, as it does on any unknown name, so YELLOW is used
     * instead.
     */
    @Synchronized
    fun state(context: Context): MutableStateFlow<TileFocusStyle> {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences("a4_tile_focus", Context.MODE_PRIVATE)
            value.value = runCatching {
                TileFocusStyle.valueOf(prefs!!.getString("style", TileFocusStyle.YELLOW.name).orEmpty())
            }.getOrDefault(TileFocusStyle.YELLOW)
        }
        return value
    }

    fun set(context: Context, style: TileFocusStyle) {
        // Called first so that prefs is loaded before the non-null assertion below.
        state(context)
        value.value = style
        prefs!!.edit().putString("style", style.name).apply()
    }
}
