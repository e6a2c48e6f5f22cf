/*
 * Reads the file behind a URI on the IO dispatcher, imports it into the store with the current
 * name and type, and sets the message state to success or failure text.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addCinemaFile(
    context: Context,
    uri: Uri,
    store: CinemaStore,
    name: MutableState<String>,
    type: MutableState<String>,
    message: MutableState<String>,
) {
    try {
        val raw = withContext(Dispatchers.IO) { readCinemaFileContent(context, uri) }
        withContext(Dispatchers.IO) { importCinemaFile(store, raw, name, type) }
        message.value = "Файл добавлен"
    } catch (error: CancellationException) {
        // Rethrown so cancellation still ends the coroutine rather than showing the failure text.
        throw error
    } catch (_: Exception) {
        message.value = "Не удалось выполнить действие. Проверьте подключение и повторите."
    }
}
