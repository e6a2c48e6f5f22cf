/*
 * Holds the chosen color scheme in one shared StateFlow backed by SharedPreferences. state loads
 * the stored value on its first call and returns the flow; set updates the flow and persists the
 * new name.
 */
package tv.aldaria.foundation.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** Хранилище выбора пользователя; не является навигационным состоянием. */
object AppAppearance {
    private val value = MutableStateFlow(AppColorScheme.NIGHT)
    private var prefs: android.content.SharedPreferences? = null

    @Synchronized
    fun state(c: android.content.Context): MutableStateFlow<AppColorScheme> {
        if (prefs == null) {
            prefs = c.applicationContext.getSharedPreferences("a4_app_appearance", android.content.Context.MODE_PRIVATE)
            value.value = runCatching { AppColorScheme.valueOf(prefs!!.getString("scheme", AppColorScheme.NIGHT.name) ?: AppColorScheme.NIGHT.name) }.getOrDefault(AppColorScheme.NIGHT)
        }
        return value
    }

    /**
     * Calling state first guarantees prefs is non-null before the !! below.
     */
    fun set(c: android.content.Context, scheme: AppColorScheme) {
        state(c); value.value = scheme
        prefs!!.edit().putString("scheme", scheme.name).apply()
    }
}
