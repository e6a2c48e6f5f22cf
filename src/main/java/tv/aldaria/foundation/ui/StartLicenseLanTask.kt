/*
 * Starts the LAN license receiver through startLicenseLan, with a listener bound to this
 * generationId. It returns the server together with a list of strings, and any exception becomes a
 * failed Result. The listener's actions write to the pendingText and messageText passed in here.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class StartLicenseLanTask(
    val context: Context,
    val acceptedPin: String,
    val activeReceiver: AtomicReference<LicenseTransferServer?>,
    val scope: CoroutineScope,
    val generation: AtomicLong,
    val generationId: Long,
    val pendingText: MutableState<String?>,
    val messageText: MutableState<String?>
) {
    fun run(): Result<Pair<LicenseTransferServer, List<String>>> {
        return runCatching {
            startLicenseLan(
                context,
                acceptedPin,
                LicenseTransferListener(scope, generation, generationId, pendingText, messageText),
                activeReceiver
            )
        }
    }
}
