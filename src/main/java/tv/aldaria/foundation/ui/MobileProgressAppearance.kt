/*
 * Keeps the progress style in one shared StateFlow backed by shared preferences; state loads the
 * stored name once, and set persists a new kind and then publishes it.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

object MobileProgressAppearance {
    private var loaded = false
    private val value = MutableStateFlow(MobileProgressKind.SOLID)

    // The stored choice is read from preferences once, on first access.
    @Synchronized
    fun state(c: Context): MutableStateFlow<MobileProgressKind> {
        // A missing key passes null to mobileProgressKind; preference changes made outside set
        // after the first load are not picked up.
        if (!loaded) {
            value.value = mobileProgressKind(
                c.getSharedPreferences("a4_mobile_display", Context.MODE_PRIVATE).getString("progress", null)
            )
            loaded = true
        }
        return value
    }

    fun set(c: Context, kind: MobileProgressKind) {
        // Runs the one-time load first so a later state call does not re-read preferences over the
        // value set here.
        state(c)
        c.getSharedPreferences("a4_mobile_display", Context.MODE_PRIVATE).edit().putString("progress", kind.name).apply()
        value.value = kind
    }
}
