/*
 * A Compose disposable that undoes screen-wide changes when the effect leaves composition: it
 * restores saved system UI visibility, removes the lifecycle observer and clears keep-screen-on.
 */
package tv.aldaria.foundation.ui

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class SystemUiRestoreEffect(
    private val activity: ComponentActivity?,
    private val oldUi: Int?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Visibility is restored only when both the activity and a saved value are present.
        if (activity != null && oldUi != null) {
            activity.window.decorView.systemUiVisibility = oldUi
        }
        activity?.lifecycle?.removeObserver(observer)
        // Once keep-screen-on is cleared, the display can time out again.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
