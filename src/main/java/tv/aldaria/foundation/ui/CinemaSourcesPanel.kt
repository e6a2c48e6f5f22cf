package tv.aldaria.foundation.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Cinema sources: enable or remove them, add a library by URL or from a file, cap the quality and
 * open a direct video link.
 */
@Composable
fun CinemaSourcesPanel(onBack: () -> Unit, onOpenSource: (CinemaSource) -> Unit, onPlay: (CinemaMovie) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { CinemaStore(context) }
    val revision by CinemaState.revision.collectAsState()
    val sources = remember(revision) { store.sources() }
    val name = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("m3u") }
    val message = remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var video by remember { mutableStateOf(false) }
    var videoTitle by remember { mutableStateOf("") }
    var videoUrl by remember { mutableStateOf("") }
    val cap = remember(revision) { store.cap() }
    val file = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { addCinemaFile(context, uri, store, name, type, message) }
    }
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().nightCinemaBackdrop().verticalScroll(rememberScrollState()).padding(if (touchUi()) 12.dp else 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        cinemaSettingsTitle()
        TvActionButton("Назад", onClick = onBack)
        sources.forEach { source ->
            val custom = source.type in listOf("m3u", "json", "msx")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TvActionButton("${cinemaSourceStatusLabel(source)} · ${source.name}", Modifier.weight(1f), selected = source.enabled) {
                    store.enable(source.id, !source.enabled)
                }
                if (custom && source.enabled) TvActionButton("Открыть") { onOpenSource(source) }
                if (custom) TvActionButton("Удалить") { store.remove(source.id) }
            }
        }
        Text("Своя медиатека", color = tvMuted)
        A4TextInput(name.value, { name.value = it }, Modifier.fillMaxWidth(), catalogTitleLabel)
        A4TextInput(url, { url = it }, Modifier.fillMaxWidth(), catalogUrlLabel)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("m3u", "json", "msx").forEach { kind -> TvActionButton(kind.uppercase(), selected = type.value == kind) { type.value = kind } }
        }
        Row {
            TextButton(onClick = {
                message.value = runCatching { store.add(name.value.ifBlank { "Моя медиатека" }, type.value, url); url = ""; "Источник добавлен" }
                    .getOrElse { it.message ?: "Проверьте адрес каталога" }
            }, content = addLinkButtonText)
            TextButton(onClick = { file.launch(arrayOf("*/*")) }, content = addFileButtonText)
            TextButton(onClick = { video = true }, content = openButtonText)
        }
        if (message.value.isNotBlank()) Text(message.value, color = tvMuted)
        Text("Качество", color = tvMuted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(0 to "Без ограничения", 2160 to "4К", 1080 to "1080p", 720 to "720p").forEach { (value, label) ->
                TvActionButton(label, selected = cap == value) { store.cap(value) }
            }
        }
        TextButton(onClick = onBack, content = doneButtonText)
    }
    if (video) AlertDialog(
        onDismissRequest = { video = false },
        title = openVideoTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                A4TextInput(videoTitle, { videoTitle = it }, Modifier.fillMaxWidth(), videoTitleLabel)
                A4TextInput(videoUrl, { videoUrl = it }, Modifier.fillMaxWidth(), videoUrlLabel)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val link = runCatching { cinemaUrl(videoUrl) }.getOrDefault("")
                if (link.isNotBlank()) {
                    video = false
                    onPlay(CinemaMovie("direct:${stableKey(link)}", "direct", videoTitle.ifBlank { "Видео" }, streams = listOf(CinemaStream(link))))
                }
            }, content = openButtonText)
        },
        dismissButton = { TextButton(onClick = { video = false }, content = cancelButtonText) },
    )
}
