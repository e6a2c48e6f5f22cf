/*
 * On disposal, getAndSet(null) takes the server out of activeReceiver in one step, so a later
 * dispose finds null and closes nothing.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicReference

class ReceiverDisposable(
    val activeReceiver: AtomicReference<LicenseTransferServer?>
) : DisposableEffectResult {
    override fun dispose() {
        activeReceiver.getAndSet(null)?.close()
    }
}
