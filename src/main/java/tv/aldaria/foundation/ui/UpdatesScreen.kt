/*
 * Compose screen that checks for an app update, downloads it and hands the file to the installer.
 * One busy flag covers both coroutine jobs and hides the action buttons while either runs, so a
 * check and a download never overlap. State fills in order: check sets release, the download
 * button appears only when release.code exceeds 142, download sets downloaded, and only a non-null
 * downloaded shows the install button. Status text reports each stage or the thrown exception's
 * message. Jobs run in the composition's scope, so leaving the screen cancels them.
 */
package tv.aldaria.foundation.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UpdatesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("Нажмите «Проверить обновления»") }
    val release = remember { mutableStateOf<AppRelease?>(null) }
    val downloaded = remember { mutableStateOf<File?>(null) }
    val progress = remember { mutableIntStateOf(-1) }

    // Resets progress, downloaded and release before querying, so a file or release from an
    // earlier run never pairs with the new result; a call while busy returns at once.
    fun check() {
        if (busy.value) return
        busy.value = true
        progress.intValue = -1
        downloaded.value = null
        release.value = null
        status.value = "Проверяем новую версию…"
        scope.launch {
            try {
                // The lookup runs on the IO dispatcher, and the state writes after it happen back
                // in the composition scope.
                val found = withContext(Dispatchers.IO) { AppUpdates.check(context) }
                release.value = found
                status.value = when {
                    found == null -> "Публичный выпуск пока не опубликован"
                    // A release counts as newer only when its code is above 142, the build number
                    // shown in the header: code 143 offers the update, while 142 or lower reports
                    // the current version.
                    found.code > 142L -> "Доступно обновление ${found.name}"
                    else -> "У вас актуальная версия"
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so leaving the screen ends the job without showing an
                // error; the finally block still clears busy.
                throw error
            } catch (error: Exception) {
                status.value = error.message ?: "Не удалось проверить обновления"
            } finally {
                // Runs on success, failure and cancellation, so the buttons always come back.
                busy.value = false
            }
        }
    }

    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().nightBackdrop().padding(if (tv.aldaria.foundation.ui.touchUi()) 12.dp else 24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader("Обновления", onBack)
        Text("Установлена версия 1.1.3 · сборка 142", color = Color.White, fontSize = 18.sp)
        Text(status.value, color = tvMuted)
        // A progress of -1 means no download is under way and hides this line; the download
        // handler starts it at 0.
        if (progress.intValue >= 0) Text("Скачивание · ${progress.intValue}%", color = focusYellow)
        if (!busy.value) TvActionButton("Проверить обновления", onClick = ::check)
        // Uses the same above-142 test as the status text. Size uses integer division, so
        // 15,728,640 bytes shows as 15 and anything under 1 MiB shows 0.
        release.value?.takeIf { it.code > 142L }?.let { update ->
            Text("Новая версия: ${update.name} · ${update.size / (1024 * 1024)} МБ", color = Color.White)
            Text(update.notes.ifBlank { "Описание изменений не указано" }, color = tvMuted)
            if (!busy.value && downloaded.value == null) {
                TvActionButton(
                    "Скачать обновление",
                    onClick = {
                        busy.value = true
                        progress.intValue = 0
                        status.value = "Скачиваем и проверяем APK…"
                        scope.launch {
                            try {
                                val file = withContext(Dispatchers.IO) {
                                    // Each progress value is written by launching into the
                                    // composition scope rather than straight from the IO block.
                                    AppUpdates.download(context, update) { value -> scope.launch { progress.intValue = value } }
                                }
                                downloaded.value = file
                                status.value = "Файл проверен. Можно установить обновление"
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                status.value = error.message ?: "Не удалось скачать обновление"
                                // Clearing the file keeps the download button visible for a retry.
                                downloaded.value = null
                            } finally {
                                busy.value = false
                            }
                        }
                    },
                )
            }
        }
        // The install button needs both a finished download and an idle screen.
        downloaded.value?.let { file ->
            if (!busy.value) TvActionButton(
                "Установить обновление",
                onClick = {
                    try {
                        // Install is called directly on the click without a coroutine. Its failure
                        // only sets status, and the button stays visible so the user can tap again
                        // after granting the install permission.
                        AppUpdates.install(context, file)
                        status.value = "Подтвердите установку в Android. Если открылись разрешения, разрешите установку для СТРИМБОКСА, вернитесь и нажмите «Установить обновление» ещё раз"
                    } catch (error: Exception) {
                        status.value = error.message ?: "На устройстве не удалось открыть установщик"
                    }
                },
            )
        }
        Text("Обновление сохраняет настройки и исходный срок лицензии. Установка требует подтверждения Android. Если уйти со страницы, текущая загрузка отменится.", color = tvMuted, fontSize = 13.sp)
        // runCatching covers a device with no app that can handle the view intent; the failure
        // only sets status.
        if (!busy.value) TvActionButton("Открыть страницу приложения", onClick = { runCatching { context.startActivity(android.content.Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/app/"))) }.onFailure { status.value = "На устройстве нет приложения для открытия сайта" } })
    }
}
