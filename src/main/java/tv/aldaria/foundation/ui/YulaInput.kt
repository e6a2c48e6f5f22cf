/*
 * Delivers text to the registered handler on the main thread and returns a status message. With no
 * handler, it prompts the user to open the TV input field.
 */
package tv.aldaria.foundation.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object YulaInput {
    var handler: ((String) -> Unit)? = null
    var owner: Any? = null

    suspend fun write(text: String, canExecute: () -> Boolean = { true }): String = withContext(Dispatchers.Main) {
        if (!canExecute()) return@withContext "Сеанс изменился. Повторите команду."
        val target = handler ?: return@withContext "Откройте поле ввода на ТВ"
        target(text)
        "Текст введён"
    }
}
