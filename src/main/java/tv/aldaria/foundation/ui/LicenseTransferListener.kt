/*
 * Turns each transfer server callback into a coroutine launched on scope. Each action first
 * compares the shared generation counter with the generationId captured at creation and drops
 * events from an older session. Connected and opened messages are skipped once pendingText holds
 * received text, while problem text overwrites the message whenever the session is current.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LicenseTransferListener(
    val scope: CoroutineScope,
    val generation: AtomicLong,
    val generationId: Long,
    val pendingText: MutableState<String?>,
    val messageText: MutableState<String?>
) : LicenseTransferServer.Listener {
    override fun received(text: String) {
        // The action is launched rather than run directly, so the state write happens in scope's
        // context and not on the thread that invoked the callback.
        scope.launch {
            ReceivedTextAction(generation, generationId, text, pendingText, messageText).run()
        }
    }

    override fun connected(ip: String) {
        scope.launch {
            ConnectedAction(generation, generationId, ip, pendingText, messageText).run()
        }
    }

    override fun opened() {
        scope.launch {
            OpenedAction(generation, generationId, pendingText, messageText).run()
        }
    }

    override fun problem(text: String) {
        scope.launch {
            ProblemAction(generation, generationId, text, messageText).run()
        }
    }
}

/** A phone reached the transfer page; a received code keeps its own message. */
internal class ConnectedAction(
    val generation: AtomicLong,
    val generationId: Long,
    val ip: String,
    val pendingText: MutableState<String?>,
    val messageText: MutableState<String?>
) {
    fun run() {
        // Example: a listener built with generationId 3 does nothing once generation has moved on
        // to 4.
        if (generation.get() != generationId || pendingText.value != null) return
        messageText.value = "Телефон $ip подключился. Выберите файл лицензии на телефоне."
    }
}

/** The transfer page was opened on the phone; a received code keeps its own message. */
internal class OpenedAction(
    val generation: AtomicLong,
    val generationId: Long,
    val pendingText: MutableState<String?>,
    val messageText: MutableState<String?>
) {
    fun run() {
        if (generation.get() != generationId || pendingText.value != null) return
        messageText.value = "Страница открыта на телефоне. Ожидаем файл…"
    }
}

/** The server's own problem text is shown as it is. */
internal class ProblemAction(
    val generation: AtomicLong,
    val generationId: Long,
    val text: String,
    val messageText: MutableState<String?>
) {
    fun run() {
        // Unlike the other actions, this one ignores pendingText, so a problem replaces even the
        // "file received" message.
        if (generation.get() != generationId) return
        messageText.value = text
    }
}
