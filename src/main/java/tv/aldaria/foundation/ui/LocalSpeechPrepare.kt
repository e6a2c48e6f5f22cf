package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun prepareLocalSpeech(
    context: Context,
    language: MutableState<String>,
    scope: CoroutineScope,
    notice: MutableState<String>,
    ready: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            // Progress arrives on the IO thread, so each message is posted through scope to update
            // notice there.
            LocalSpeechSettings.prepare(context, language.value) { message ->
                scope.launch { notice.value = message }
            }
        }
        ready.value = LocalSpeechSettings.ready(context)
        notice.value = "Готово. Откройте подходящий канал и начните тест с панели."
    } catch (error: CancellationException) {
        // Rethrown so cancellation propagates instead of being shown as a failed preparation by
        // the catch below.
        throw error
    } catch (error: Exception) {
        notice.value = "Подготовка не завершена. Проверьте интернет и свободное место. " +
            error.javaClass.simpleName
    } finally {
        // Cleared on success, failure and cancellation alike.
        busy.value = false
    }
}
