/*
 * Starts the hub on the IO dispatcher while the starting flag is set. On success, the returned URI
 * becomes the QR address and the current host generation is recorded as the awaited one. On
 * failure, the exception message is shown, or an empty string if there is none.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startYulaHost(
    hostStarting: MutableState<Boolean>,
    context: Context,
    address: MutableState<String>,
    awaitingHost: MutableState<Long>,
    message: MutableState<String>,
) {
    hostStarting.value = true
    try {
        // runCatching turns any exception thrown by start, including cancellation, into a failure
        // result instead of throwing.
        val result = withContext(Dispatchers.IO) { runCatching { YulaHub.start(context) } }
        result.onSuccess { uri ->
            address.value = uri
            awaitingHost.value = YulaHub.hostState.value.generation
            message.value = "Ожидаем телефон · QR действует 2 минуты"
        }.onFailure { failure ->
            message.value = failure.message.orEmpty()
        }
    } finally {
        // Cleared in finally so the flag resets even if this coroutine is cancelled.
        hostStarting.value = false
    }
}
