/*
 * Writes a plain-text diagnostics report to a chosen Uri on the IO dispatcher. The report holds a
 * header line, the SDK level and ABIs, the journal text and the last subtitle test report.
 * runCatching catches any failure, and the onSuccess and onFailure handlers run in the caller's
 * context after withContext returns.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

internal suspend fun saveJournal(context: Context, uri: Uri, error: MutableState<String?>) {
    withContext(Dispatchers.IO) {
        runCatching {
            val report = buildString {
                appendLine("ARTURY4 1.1.3")
                appendLine("Android ${Build.VERSION.SDK_INT} · ABI ${Build.SUPPORTED_ABIS.joinToString()}")
                appendLine()
                appendLine(AppDiagnostics.journal.value)
                appendLine()
                appendLine("Последний тест субтитров:")
                append(LocalSpeechSettings.report(context))
            }
            // If no output stream can be opened, the elvis throws, so that case reaches onFailure
            // and sets error.
            context.contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { it.write(report) }
                ?: throw IOException("Не удалось открыть файл")
        }
    }.onSuccess { Toast.makeText(context, "Журнал сохранён", Toast.LENGTH_SHORT).show() }
        .onFailure { error.value = "Не удалось сохранить журнал: ${it.message.orEmpty()}" }
}
