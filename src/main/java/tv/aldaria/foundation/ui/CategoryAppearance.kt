/*
 * Keeps the chosen category color scheme in one shared StateFlow. It loads the scheme once from
 * private shared preferences on first access, and writes each change back. Both state and set load
 * the preferences first.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow

internal object CategoryAppearance {
    private var prefs: SharedPreferences? = null
    private val value = MutableStateFlow(CategoryColorScheme.TECHNO)

    @Synchronized
    fun state(context: Context): MutableStateFlow<CategoryColorScheme> {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences("a4_category_appearance", Context.MODE_PRIVATE)
            // A missing or unknown stored name falls back to TECHNO instead of throwing.
            value.value = runCatching {
                CategoryColorScheme.valueOf(prefs!!.getString("scheme", CategoryColorScheme.TECHNO.name).orEmpty())
            }.getOrDefault(CategoryColorScheme.TECHNO)
        }
        return value
    }

    fun set(context: Context, scheme: CategoryColorScheme) {
        // Ensures prefs is loaded, so the non-null assertion below holds.
        state(context)
        value.value = scheme
        prefs!!.edit().putString("scheme", scheme.name).apply()
    }
}
