/*
 * Shows the licence state of this installation and offers two ways to import a licence: picking a
 * file on the device, or receiving it from a phone over the local network. LicenseContent reads
 * the installation code once on IO, collects SiteAccess state, and opens LicenseTransferDialog on
 * request. The dialog loops: it opens a transfer server through openTransfer, polls every two
 * seconds, and reopens on a button press or a network change. A delivered licence is applied
 * through applyTransfer. The helper functions wrap the dialog's plain setters in StateSetter,
 * because the task classes take MutableState parameters.
 */
package tv.aldaria.foundation.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LicenseContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val access by SiteAccess.state.collectAsState()
    // The initial text is never displayed, because status is shown only when it starts with one of
    // the failure prefixes checked below.
    var status by remember { mutableStateOf("Проверка…") }
    var code by remember { mutableStateOf("") }
    // Set while an import is in flight and cleared by pickLicense's finally block. It blocks a
    // second launch of the picker and drops a second result.
    var picking by remember { mutableStateOf(false) }
    var showQr by remember { mutableStateOf(false) }

    // With a Unit key this runs once per entry into composition, and the read stays off the main
    // thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { readInstallCode(context) }
            .onSuccess { code = it.first; status = it.second }
            .onFailure { status = "Не удалось прочитать код установки: ${it.message}" }
    }

    // OpenDocument hands back null when the user cancels, so nothing starts then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && !picking) {
            // Set before launching, so a result that arrives during the import sees picking
            // already true.
            picking = true
            // The scope belongs to this composition, so leaving the screen cancels the import, and
            // pickLicense still resets picking in its finally block.
            scope.launch { pickLicense(context, uri, { status = it }, { picking = it }) }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TvTile(modifier = Modifier.fillMaxWidth(), onClick = {}, passive = true) {
            Text(
                "Лицензия этой установки",
                color = Color.White,
                fontSize = 20.sp,
            )
            Text(
                access.message,
                color = if (access.permitted) actionGreen else tvMuted,
                fontSize = 16.sp,
            )
            // Only failure texts from pickLicense or readInstallCode match these prefixes; a
            // success text is stored in status but not shown here.
            if (status.startsWith("Лицензия не принята") || status.startsWith("Не удалось")) {
                Text(status, color = actionRed, fontSize = 14.sp)
            }
            if (access.permitted) {
                Text(
                    "Осталось: ${accessRemaining(access.remainingSeconds)}",
                    color = tvMuted,
                    fontSize = 14.sp,
                )
            }
            Text("Код установки", color = tvMuted, fontSize = 13.sp)
            Text(code.ifEmpty { "Подготовка…" }, color = Color.White, fontSize = 18.sp)
        }
        GraphiteActionButton("Скопировать код", TvSymbol.KEY) {
            // code is empty until readInstallCode succeeds, and copying is skipped until then.
            if (code.isNotEmpty()) {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("Код установки НОВАТВ", code))
            }
        }
        GraphiteActionButton(
            if (picking) "Проверка…" else "Открыть файл лицензии",
            TvSymbol.FILE,
        ) {
            // Any document type can be chosen; pickLicense judges the content.
            if (!picking) picker.launch(arrayOf("*/*"))
        }
        GraphiteActionButton("Получить с телефона", TvSymbol.LINK) {
            // The transfer server is opened with this code, so the dialog waits until the code is
            // known.
            if (code.isNotEmpty()) showQr = true
        }
        GraphiteActionButton("Повторить проверку", TvSymbol.REFRESH) { SiteAccess.retry() }
        Text(
            "Для каждого устройства нужен свой файл лицензии. Обновление не меняет оплаченный срок. " +
                "Для активации и периодической проверки нужен интернет.",
            color = tvMuted,
            fontSize = 13.sp,
        )
    }

    // Closing the dialog removes it from composition, which cancels its loop and runs its dispose
    // step, and both close the server.
    if (showQr) {
        LicenseTransferDialog(
            code = code,
            onClose = { showQr = false },
            onApplied = { status = it; showQr = false },
        )
    }
}

/** Shows a QR code and address for sending the license file from a phone on the same network. */
@Composable
private fun LicenseTransferDialog(
    code: String,
    onClose: () -> Unit,
    onApplied: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The server is held twice. This state drives the UI, while activeServer is shared with the
    // open task and the cleanup paths. Those paths take it with getAndSet(null), so only the first
    // of them closes a given server.
    var server by remember { mutableStateOf<LicenseTransferServer?>(null) }
    val activeServer = remember { AtomicReference<LicenseTransferServer?>() }
    var interfaces by remember { mutableStateOf(emptyList<String>()) }
    var urlPath by remember { mutableStateOf("") }
    var pendingCode by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf("Подготовка соединения…") }
    var busy by remember { mutableStateOf(false) }
    // Set by «Новый обменник» and consumed with getAndSet(false), so one press causes one reopen.
    val restart = remember { AtomicBoolean(false) }
    // Incremented once per opening round. The task receives both the shared counter and this
    // round's value, so it can compare them later.
    val epoch = remember { AtomicLong(0L) }

    LaunchedEffect(Unit) {
        // The outer loop ends only when the effect is cancelled, and the finally block then closes
        // the last server.
        try {
            while (true) {
                val openingEpoch = epoch.incrementAndGet()
                // Clears the previous round's QR code, address and pending licence while the new
                // server opens.
                server = null
                urlPath = ""
                interfaces = emptyList()
                pendingCode = null
                message = "Определяем активную домашнюю сеть…"
                // The fingerprint is taken before opening, so a network change during the opening
                // is caught at the first poll.
                val networkAtOpen = withContext(Dispatchers.IO) { transferNetworkId(context) }
                val opened = withContext(Dispatchers.IO) {
                    openTransfer(
                        context, code, activeServer, scope, epoch, openingEpoch, { pendingCode = it },
                        { message = it }
                    )
                }
                opened
                    .onSuccess { (newServer, paths) ->
                        server = newServer
                        interfaces = paths
                        // A successful result must carry at least one path, or first() throws.
                        urlPath = paths.first()
                        message = "Страница проверена. Ожидаем телефон…"
                    }
                    .onFailure { error ->
                        message =
                            error.message ?: "Не удалось открыть соединение"
                    }
                // Poll every 2 s; reopen on request or when the network changes.
                while (true) {
                    // delay is a cancellation point, so closing the dialog usually ends the loop
                    // here.
                    delay(2_000)
                    if (restart.getAndSet(false)) break
                    val currentNetwork = withContext(Dispatchers.IO) {
                        transferNetworkId(context)
                    }
                    // Switching to another Wi-Fi network changes the fingerprint, which leaves the
                    // poll loop and reopens the server with fresh addresses.
                    if (currentNetwork != networkAtOpen) break
                    // A closed server with no pending licence means the session ended without a
                    // delivery. When a licence is pending, the message is left alone and
                    // «Активировать» stays visible.
                    if (server?.isClosed == true && pendingCode == null) {
                        message = "Сеанс закрыт. Нажмите «Новый обменник»."
                    }
                }
                // The old server is closed before the next round opens a new one.
                activeServer.getAndSet(null)?.close()
            }
        } finally {
            // This also runs on cancellation. It overlaps with the dispose step, but
            // getAndSet(null) lets only one of them get the server.
            activeServer.getAndSet(null)?.close()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            activeServer.getAndSet(null)?.close()
        }
    }

    // Keyed on urlPath, so choosing another address rebuilds the QR code on the Default
    // dispatcher.
    val qr by produceState<Bitmap?>(initialValue = null, urlPath) {
        if (urlPath.isNotEmpty()) {
            value = withContext(Dispatchers.Default) { generateQr(urlPath) }
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Touch devices get a wider dialog than the TV layout.
        Column(
            modifier = Modifier
                .fillMaxWidth(if (touchUi()) 0.94f else 0.7f)
                .heightIn(max = 620.dp)
                .background(tvBackground)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Получить лицензию с телефона", color = Color.White, fontSize = 20.sp)
            Text(
                "Телефон и ТВ должны быть в одной домашней сети. Сканируйте QR камерой телефона, сохраните файл из Telegram и выберите его на открывшейся странице.",
                color = tvMuted,
                fontSize = 14.sp,
            )
            qr?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "QR для передачи лицензии",
                    modifier = Modifier.size(if (touchUi()) 180.dp else 220.dp),
                )
            }
            if (urlPath.isNotEmpty()) {
                Text(
                    "Активная сеть · ${Uri.parse(urlPath).host}",
                    color = tvMuted,
                    fontSize = 13.sp,
                )
                Text(
                    "Адрес обменника: ${urlPath.substringBeforeLast('/')}/",
                    color = Color.White,
                    fontSize = 13.sp,
                )
                Text(
                    "Код сеанса: ${server?.sessionCode().orEmpty()}",
                    color = focusYellow,
                    fontSize = 18.sp,
                )
                Text(
                    "QR открывает форму с уже введённым кодом. При ручном открытии адреса введите этот код.",
                    color = tvMuted,
                    fontSize = 12.sp,
                )
            }
            // The address buttons appear only when several addresses exist. Each one swaps
            // urlPath, which regenerates the QR code.
            if (interfaces.size > 1) {
                interfaces.forEachIndexed { index, path ->
                    GraphiteActionButton(
                        "Адрес сети ${index + 1}",
                        TvSymbol.LINK,
                    ) { urlPath = path }
                }
            }
            Text(message, color = Color.White, fontSize = 14.sp)
            Text(
                "Если камера не открыла страницу, введите показанный адрес в браузере телефона целиком, начиная с http://. Отключите VPN на телефоне, проверьте общую сеть и отсутствие режима гостевой Wi-Fi.",
                color = tvMuted,
                fontSize = 12.sp,
            )
            // pendingCode is filled by the server task through onPending when a phone delivers a
            // file.
            if (pendingCode != null) {
                GraphiteActionButton(
                    if (busy) "Проверка…" else "Активировать",
                    TvSymbol.ALL,
                ) {
                    if (!busy) {
                        busy = true
                        // The value is captured before launching, so the text being applied cannot
                        // change if pendingCode changes later.
                        val value = pendingCode!!
                        scope.launch {
                            applyTransfer(
                                context, value, onApplied, { server },
                                { message = it }, { pendingCode = it },
                                { busy = it }
                            )
                        }
                    }
                }
            }
            GraphiteActionButton("Новый обменник", TvSymbol.REFRESH) {
                // This only sets the flag; the poll loop reopens within about two seconds.
                restart.set(true)
            }
            GraphiteActionButton("Закрыть", TvSymbol.BACK, onClick = onClose)
        }
    }
}

/**
 * Wraps LicenseContent in a full screen. The weighted scroll box keeps the header fixed while the
 * content scrolls.
 */
@Composable
fun A4LicenseScreen(onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .nightBackdrop()
            .padding(if (touchUi()) 12.dp else 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader("Лицензия", onBack)
        Box(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            LicenseContent()
        }
    }
}

/** The installation code to show, and the licence status to start with. */
internal fun readInstallCode(context: Context): Result<Pair<String, String>> =
    runCatching { OfflineLicense.installationCode() to OfflineLicense.status(context) }

/** Reads the chosen licence file (one byte past the import limit at most) and imports it. */
internal suspend fun pickLicense(context: Context, uri: Uri, onStatus: (String) -> Unit, onPicking: (Boolean) -> Unit) {
    // The finally block resets the picking flag after success, failure or cancellation.
    try {
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                    val buffer = ByteArray(16_385)
                    var size = 0
                    while (size < buffer.size) {
                        val read = input.read(buffer, size, buffer.size - size)
                        if (read < 0) break
                        size += read
                    }
                    buffer.copyOf(size)
                } ?: throw java.io.IOException("Не удалось открыть файл")
                String(bytes, Charsets.UTF_8)
            }.mapCatching { ImportOfflineLicenseTask(context, it).run().getOrThrow() }
        }
        result
            .onSuccess(onStatus)
            .onFailure { onStatus("Лицензия не принята: ${it.message}") }
    } finally {
        onPicking(false)
    }
}

/** The transfer tasks write MutableStates; the dialog hands setters. */
private class StateSetter<T>(initial: T, private val set: (T) -> Unit) : MutableState<T> {
    override var value: T = initial
        set(value) { field = value; set(value) }
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}

internal fun transferNetworkId(context: Context): String = licenseLanFingerprint(context)

internal fun openTransfer(
    context: Context,
    code: String,
    activeServer: AtomicReference<LicenseTransferServer?>,
    scope: CoroutineScope,
    epoch: AtomicLong,
    openingEpoch: Long,
    onPending: (String?) -> Unit,
    onMessage: (String) -> Unit,
): Result<Pair<LicenseTransferServer, List<String>>> =
    StartLicenseLanTask(
        context, code, activeServer, scope, epoch, openingEpoch,
        StateSetter(null, onPending), StateSetter(null) { it?.let(onMessage) }
    ).run()

/**
 * server() is read once, when the StateSetter is built, so the action sees the server as it was
 * when Activate was pressed, and its writes are discarded. Busy starts true to match the flag the
 * dialog already set.
 */
internal suspend fun applyTransfer(
    context: Context,
    text: String,
    onApplied: (String) -> Unit,
    server: () -> LicenseTransferServer?,
    onMessage: (String) -> Unit,
    onPending: (String?) -> Unit,
    onBusy: (Boolean) -> Unit,
) = ApplyImportedLicenseAction(
    context, text, onApplied, StateSetter(server()) {}, StateSetter(null) { it?.let(onMessage) },
    StateSetter(text, onPending), StateSetter(true, onBusy)
).run()

/**
 * Each call wraps the text in a fresh state for QrCodeBitmapTask and returns its bitmap, which may
 * be null.
 */
internal fun generateQr(text: String): Bitmap? = QrCodeBitmapTask(mutableStateOf(text)).run()
