/*
 * Disposal result that removes a lifecycle observer from its owner, so a DisposableEffect stops
 * getting lifecycle events when it leaves composition.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverRemoveEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
