/*
 * Holds the chosen logo background as an ARGB Long, persisted under logo_background and exposed as
 * a StateFlow. The default matches the light-grey entry of colors.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object LogoAppearance {
    val colors = listOf("Белый" to 0xFFFFFFFF, "Чёрный" to 0xFF000000, "Светло-серый" to 0xFFEBEFF6, "Графит" to 0xFF30343B, "Синий" to 0xFF163354, "Зелёный" to 0xFF164438)
    private val background = MutableStateFlow(0xFFEBEFF6)
    private var initialized = false
    /**
     * Reads the stored value only on the first call; every caller gets the same flow, which set
     * keeps current.
     */
    @Synchronized fun state(context: Context): StateFlow<Long> {
        if (!initialized) {
            background.value = context.getSharedPreferences("a4_iptv_settings", 0).getLong("logo_background", 0xFFEBEFF6)
            initialized = true
        }
        return background
    }
    fun set(context: Context, value: Long) {
        context.getSharedPreferences("a4_iptv_settings", 0).edit().putLong("logo_background", value).apply()
        // The value is written to preferences before it is published, so a first state() call made
        // afterwards reads the same value.
        background.value = value
    }
}
