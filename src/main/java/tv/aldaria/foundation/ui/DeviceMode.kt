package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

object DeviceMode {
    private val chosen = MutableStateFlow<DeviceKind?>(null); private var prefs: SharedPreferences? = null
    /**
     * Preferences load once, on the first call. Every caller gets the same flow instance.
     */
    @Synchronized fun state(c: Context): MutableStateFlow<DeviceKind?> {
        if (prefs == null) { prefs = c.applicationContext.getSharedPreferences("a4_device_mode", Context.MODE_PRIVATE); chosen.value = prefs!!.getString("selected", null).storedDeviceKind() }
        return chosen
    }
    fun selected(c: Context): DeviceKind? = state(c).value
    /**
     * state(c) runs first so prefs is non-null. The flow updates after the write is queued.
     */
    fun set(c: Context, kind: DeviceKind) { state(c); prefs!!.edit().putString("selected", kind.name).apply(); chosen.value = kind }
}
