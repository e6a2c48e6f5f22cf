/*
 * Passes a voice command to the registered handler on the main thread and returns its reply. A
 * null reply or a missing handler gives the open-viewing prompt.
 */
package tv.aldaria.foundation.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object YulaPlayback {
    var handler: ((YulaVoiceCommand) -> String?)? = null
    var owner: Any? = null

    suspend fun execute(command: YulaVoiceCommand, canExecute: () -> Boolean = { true }): String = withContext(Dispatchers.Main) {
        if (!canExecute()) return@withContext "Сеанс изменился. Повторите команду."
        handler?.invoke(command) ?: "Сначала откройте просмотр ТВ или фильма"
    }
}
