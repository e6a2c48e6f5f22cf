/*
 * Holds one app-wide consent flag as Compose state, so composables that read it recompose when
 * accept sets it.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object NightCinemaConsent {
    var accepted by mutableStateOf(false)

    fun accept() { accepted = true }
}
