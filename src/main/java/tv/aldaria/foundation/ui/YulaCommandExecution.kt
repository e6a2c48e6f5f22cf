/*
 * Runs one command with a time limit and reduces every outcome to a string, while still passing
 * cancellation of the caller up the stack.
 */
package tv.aldaria.foundation.ui

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

// Runs the command on the default dispatcher and turns timeouts and failures into user-facing messages.
suspend fun yulaRunCommand(
    scope: CoroutineScope,
    timeoutMs: Long = 8_000L,
    execute: suspend () -> String
): String {
    // Started in the caller's scope, so the finally block below must cancel it when the wait ends
    // early.
    val task = scope.async(Dispatchers.Default) { execute() }
    return try {
        withTimeout(timeoutMs) { task.await() }
    } catch (_: TimeoutCancellationException) {
        // Rethrows if the caller itself was cancelled, so only this function's own timeout yields
        // the message.
        coroutineContext.ensureActive()
        "Команда не выполнена вовремя. Повторите запрос."
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        "Не удалось выполнить команду"
    } finally {
        // Stops the command if it is still running after a timeout or failure.
        task.cancel()
    }
}
