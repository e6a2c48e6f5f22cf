/*
 * Disconnects the given phone client while the busy flag is set. Whatever happens, it then forgets
 * the session, clears the flag and sets the disconnected message.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun disconnectYula(
    current: YulaClient?,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        try {
            current?.disconnect()
        } catch (timeout: TimeoutCancellationException) {
            // TimeoutCancellationException is a subtype of CancellationException, so this catch
            // must come first; ensureActive rethrows if the caller's coroutine itself was
            // cancelled, which separates a local timeout from real cancellation.
            currentCoroutineContext().ensureActive()
            message.value = "Ответ задерживается. Проверьте сеть; подключение сохранено."
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation propagates; the finally block still runs.
            throw cancelled
        } catch (ignored: Exception) {
            // Other failures are ignored; the session is forgotten below either way.
        }
    } finally {
        // Runs on success, failure and cancellation alike; a null client skips forget.
        current?.let(YulaPhoneSession::forget)
        busy.value = false
        message.value = "Пульт отключён"
    }
}
