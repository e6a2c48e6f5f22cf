/*
 * A Compose disposable that, when it is disposed, sets the activity's saved screen orientation and
 * window brightness back.
 */
package tv.aldaria.foundation.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class OrientationBrightnessRestore(
    private val oldOrientation: Int?,
    private val mobileActivity: Activity?,
    private val old: Float?,
) : DisposableEffectResult {
    override fun dispose() {
        oldOrientation?.let { mobileActivity?.requestedOrientation = it }
        // A null saved value or a null activity skips that restore.
        old?.let { value ->
            mobileActivity?.window?.let { window ->
                val lp = window.attributes
                lp.screenBrightness = value
                // The edited attributes must be assigned back to the window for the brightness
                // change to apply.
                window.attributes = lp
            }
        }
    }
}
