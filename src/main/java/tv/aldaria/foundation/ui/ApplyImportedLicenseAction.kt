/*
 * Imports the received license text on the IO dispatcher, then updates the transfer UI state from
 * the Result. On success it closes the transfer server and passes the imported value to onApplied.
 * On failure it shows the error, clears pendingText so the same text can't be activated again, and
 * closes the server. busyState is set to false after either outcome.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApplyImportedLicenseAction(
    val context: Context,
    val text: String,
    val onApplied: (String) -> Unit,
    val serverText: MutableState<LicenseTransferServer?>,
    val messageText: MutableState<String?>,
    val pendingText: MutableState<String?>,
    val busyState: MutableState<Boolean>
) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO) {
            ImportOfflineLicenseTask(context, text).run()
        }
        result
            .onSuccess {
                // The server may already be null, so the safe call skips the close without
                // throwing.
                serverText.value?.close()
                onApplied(it)
            }
            .onFailure {
                messageText.value = "Файл не принят: ${it.message}. Закройте окно и повторите передачу правильного файла."
                pendingText.value = null
                serverText.value?.close()
            }
        busyState.value = false
    }
}
