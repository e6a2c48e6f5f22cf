/*
 * Holds the current phone client and its status text as state flows, and runs one ping loop for
 * each attached client. Calling attach replaces any earlier loop. The loop and forget both check
 * client identity before changing shared state, so work for a replaced client stops affecting the
 * newer one.
 */
package tv.aldaria.foundation.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object YulaPhoneSession {
    /**
     * SupervisorJob keeps one failed loop from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var heartbeat: Job? = null

    val client = MutableStateFlow<YulaClient?>(null)
    val status = MutableStateFlow("")

    @Synchronized
    fun attach(value: YulaClient) {
        heartbeat?.cancel()
        client.value = value
        status.value = "Телевизор подключён"
        // Пингует ТВ каждые 5 секунд, пока этот клиент остаётся текущим
        heartbeat = scope.launch {
            // The identity check ends the loop once another client is attached, even if
            // cancellation has not landed yet.
            while (isActive && client.value === value) {
                try {
                    value.ping()
                    if (client.value === value) status.value = "Телевизор подключён"
                } catch (_: YulaSessionExpiredException) {
                    // An expired session clears the state through the identity-checked path, then
                    // stops pinging.
                    forget(value)
                    break
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    if (client.value === value) {
                        status.value = "Восстанавливаем связь с ТВ…"
                    }
                }
                delay(5_000)
            }
        }
    }

    @Synchronized
    fun forget(value: YulaClient) {
        if (client.value === value) {
            heartbeat?.cancel()
            heartbeat = null
            client.value = null
            status.value = "Сеанс завершён. Подключитесь заново."
        }
    }
}
