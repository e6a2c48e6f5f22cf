/*
 * Records text that arrives for the current session and prompts the user to press «Активировать».
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong

internal class ReceivedTextAction(
    val generation: AtomicLong,
    val generationId: Long,
    val text: String,
    val pendingText: MutableState<String?>,
    val messageText: MutableState<String?>
) {
    fun run() {
        // Events from an outdated transfer session are ignored.
        if (generation.get() != generationId) return
        // A non-null pendingText also stops later connected and opened events from replacing this
        // message.
        pendingText.value = text
        messageText.value = "Файл получен. Нажмите «Активировать» для проверки."
    }
}
