/*
 * Renders a TV settings panel for on-device Russian subtitles, where buttons choose the speech
 * language and recognition model, prepare or delete models, and toggle the last report. The
 * composable keeps remembered state holders and passes them to prepareLocalSpeech, which runs
 * LocalSpeechSettings.prepare on the IO dispatcher and writes progress, readiness and the busy
 * flag back. The busy flag is set before preparation is launched and cleared only in that
 * function's finally block, so model switching, removal and a second preparation do nothing
 * meanwhile.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
            // Each progress message is posted through scope.launch, so notice is written from the
            // composition's scope instead of inside the IO block.
            LocalSpeechSettings.prepare(context, language.value) { message ->
                scope.launch { notice.value = message }
            }
        }
        ready.value = LocalSpeechSettings.ready(context)
        notice.value = "Готово. Откройте подходящий канал и начните тест с панели."
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that leaving the screen stops preparation instead of showing
        // a failure notice.
        throw error
    } catch (error: Exception) {
        // Other failures show a hint plus the exception's simple class name, and ready keeps its
        // earlier value.
        notice.value = "Подготовка не завершена. Проверьте интернет и свободное место. " +
            error.javaClass.simpleName
    } finally {
        // Clearing busy here unlocks the buttons after success, failure or cancellation alike.
        busy.value = false
    }
}

/**
 * Each pair holds the name passed to setModel and the button title.
 */
private val localSpeechModels = listOf("tiny" to "Tiny", "base" to "Base · точнее", "tiny-q5_1" to "Tiny q5_1 · меньше")

/** Settings of the local Russian subtitles: language, model, preparing and removing the models, last report. */
@Composable
fun LocalSpeechSettingsContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each value is read from LocalSpeechSettings once on first composition, and remember keeps it
    // across recompositions.
    val language = remember { mutableStateOf(LocalSpeechSettings.language(context)) }
    val model = remember { mutableStateOf(LocalSpeechSettings.modelName(context)) }
    val ready = remember { mutableStateOf(LocalSpeechSettings.ready(context)) }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val report = remember { mutableStateOf<String?>(null) }

    Text("Русские субтитры на устройстве", color = Color.White, fontSize = 20.sp)
    Text("Язык речи", color = tvMuted)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        LocalSpeechSettings.languages.forEach { (tag, title) ->
            TvActionButton(title, selected = language.value == tag) {
                // Language selection is not gated by busy, unlike the model and removal buttons.
                LocalSpeechSettings.setLanguage(context, tag)
                language.value = tag
            }
        }
    }
    Text("Модель распознавания", color = tvMuted)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        localSpeechModels.forEach { (name, title) ->
            TvActionButton(title, selected = model.value == name) {
                if (!busy.value) {
                    LocalSpeechSettings.setModel(context, name)
                    model.value = name
                    // Readiness is read again so the status line follows the newly selected model.
                    ready.value = LocalSpeechSettings.ready(context)
                }
            }
        }
    }
    Text(if (ready.value) "Модели готовы" else "Модели не подготовлены", color = Color.White)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TvActionButton(if (busy.value) "Подготовка…" else "Подготовить модели") {
            if (!busy.value) {
                // Busy is set before launching, so a second press while the coroutine starts is
                // ignored.
                busy.value = true
                notice.value = "Подготовка моделей…"
                scope.launch { prepareLocalSpeech(context, language, scope, notice, ready, busy) }
            }
        }
        TvActionButton("Удалить модели") {
            if (!busy.value) {
                LocalSpeechSettings.remove(context)
                ready.value = LocalSpeechSettings.ready(context)
                notice.value = "Модели удалены"
            }
        }
        TvActionButton("Последний отчёт", selected = report.value != null) {
            // The first press loads the report, with a placeholder if it is blank, and the next
            // press hides it again.
            report.value = if (report.value == null) LocalSpeechSettings.report(context).ifBlank { "Отчёта ещё нет" } else null
        }
    }
    if (notice.value.isNotBlank()) Text(notice.value, color = tvMuted)
    report.value?.let { Text(it, color = Color.White) }
}
