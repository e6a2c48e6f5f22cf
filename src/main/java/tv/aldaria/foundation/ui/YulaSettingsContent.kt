/*
 * Draws the Yula remote page in two halves. When allowHost is true, the top half lets this TV
 * publish a QR address for a phone remote and follows the host phase kept in YulaHub. The bottom
 * half makes this device the remote of another TV through YulaPhoneSession and a YulaClient. Typed
 * commands, quick keys and recognised speech all go through the one send lambda, which cancels the
 * running command job before launching the next, so only the newest reply is shown and spoken.
 */
package tv.aldaria.foundation.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// The same quick keys as the phone page the TV serves (YulaRemotePage).
private val yulaQuickKeys = listOf(
    "− Звук" to "тише", "▲" to "вверх", "+ Звук" to "громче",
    "◀" to "влево", "OK" to "ок", "▶" to "вправо",
    "Назад" to "назад", "▼" to "вниз", "Меню" to "меню",
    "Без звука" to "выключи звук", "Главная" to "на главную", "ТВ" to "открой телевидение",
)

/** Body of the Yula page: this TV as the host of the phone remote, and this device as the remote of another TV. */
@Composable
fun YulaSettingsContent(allowHost: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This lifecycle is the key of the DisposableEffect below, so a new owner registers the
    // observer again.
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    Text("Пульт этого ТВ", color = Color.White, fontSize = 20.sp)
    if (allowHost) {
        val hostState by YulaHub.hostState.collectAsState()
        val pending by YulaHub.pending.collectAsState()
        val hostStarting = remember { mutableStateOf(false) }
        // Taken from YulaHub once, at first composition. After that, startYulaHost receives this
        // state and Stop clears it.
        val address = remember { mutableStateOf(YulaHub.address()) }
        // Starts at -1L. startYulaHost receives the state, and YulaHostConnectionEffect reads its
        // value together with the host state on every recomposition.
        val awaitingHost = remember { mutableStateOf(-1L) }
        val hostMessage = remember { mutableStateOf("") }
        // When the effect reports the phone as connected, the message is set and the page is left
        // through onBack.
        YulaHostConnectionEffect(hostState, awaitingHost.value) {
            hostMessage.value = "Телефон подключён"
            onBack()
        }
        if (hostState.phase == YulaHostPhase.STOPPED) {
            TvActionButton(if (hostStarting.value) "Запускаем пульт…" else "Показать QR для телефона") {
                // The hostStarting check stops repeated clicks from launching a second start while
                // the first is still running. The label above shows the same flag.
                if (!hostStarting.value) scope.launch { startYulaHost(hostStarting, context, address, awaitingHost, hostMessage) }
            }
        } else {
            // Keyed on the address, so the bitmap is rebuilt only when the address changes. A null
            // result draws no image, and the address text still shows.
            val qr = remember(address.value) { createQrBitmap(address) }
            qr?.let { Image(it.asImageBitmap(), contentDescription = "QR пульта", modifier = Modifier.size(200.dp)) }
            Text(address.value, color = tvMuted)
            Text(
                when (hostState.phase) {
                    YulaHostPhase.APPROVAL -> "Телефон $pending ждёт подтверждения на ТВ"
                    YulaHostPhase.CONNECTED -> "Телефон подключён"
                    else -> "Ожидаем телефон: отсканируйте QR камерой телефона"
                },
                color = Color.White,
            )
            TvActionButton("Остановить пульт") {
                YulaHub.stop()
                // Clearing the address changes the QR key above, so a later start builds a fresh
                // bitmap.
                address.value = ""
                hostMessage.value = "Пульт остановлен"
            }
        }
        if (hostMessage.value.isNotBlank()) Text(hostMessage.value, color = tvMuted)
    } else {
        // Only the explanation replaces the host half; the remote-for-another-TV half below is
        // drawn either way.
        Text(
            "Чтобы управлять этим ТВ с телефона, активируйте приложение. Пультом для другого ТВ можно пользоваться без активации.",
            color = tvMuted,
        )
    }

    Text("Телефон как пульт", color = Color.White, fontSize = 20.sp)
    // A null client selects the connect form at 160; any other value selects the command panel.
    val client by YulaPhoneSession.client.collectAsState()
    val status by YulaPhoneSession.status.collectAsState()
    val tvAddress = remember { mutableStateOf("") }
    val command = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val phoneMessage = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf("") }
    val phase = remember { mutableStateOf(YulaListeningPhase.IDLE) }
    val partial = remember { mutableStateOf("") }
    // Holds the command in flight so a new send, Disconnect or the disposable can cancel it.
    val commandJob = remember { mutableStateOf<Job?>(null) }
    // Remembered once; its error text goes to phoneMessage.
    val output = remember { YulaSpeechOutput(context) { phoneMessage.value = it } }
    // Reads the session's current client at call time, because the speech input below keeps the
    // send it captured in the first composition. With no client, the old job is still cancelled
    // and nothing is sent.
    val send: (List<String>) -> Unit = { candidates ->
        val current = YulaPhoneSession.client.value
        commandJob.value?.cancel()
        commandJob.value = if (current == null) null else scope.launch {
            // This placeholder stays until commandCandidates returns, and the reply then replaces
            // it and is spoken.
            answer.value = "Команда отправлена…"
            try {
                answer.value = current.commandCandidates(candidates)
                output.speak(answer.value)
            } catch (expired: YulaSessionExpiredException) {
                // The expired client is passed to forget, and the exception's message is shown. A
                // null message becomes blank, which hides the answer line at 209.
                YulaPhoneSession.forget(current)
                answer.value = expired.message.orEmpty()
            } catch (cancelled: CancellationException) {
                // Rethrown so a superseding send or Disconnect ends the job quietly; otherwise the
                // Exception branch below would show it as a failure.
                throw cancelled
            } catch (failure: Exception) {
                answer.value = failure.message ?: "Не удалось выполнить команду"
            }
        }
    }
    val input = remember {
        // On PREPARING the last partial is cleared. On a final result the first candidate is shown
        // and all candidates are sent: for ["включи матч тв", "включи мать тв"] the first is
        // displayed and both go to commandCandidates.
        YulaSpeechInput(
            context,
            onPhase = { phase.value = it; if (it == YulaListeningPhase.PREPARING) partial.value = "" },
            onPartial = { partial.value = it },
            onFinal = { partial.value = it.first(); send(it) },
            onError = { phoneMessage.value = it },
        )
    }
    // Once permission is granted, listening starts at once; start returning false means no
    // recogniser.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) phoneMessage.value = "Разрешите доступ к микрофону в настройках приложения."
        else if (!input.start()) phoneMessage.value = "Распознавание речи недоступно на этом устройстве"
    }
    DisposableEffect(lifecycle) {
        // Leaving the app stops listening and speaking; the connection itself stays.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) { input.cancel(); output.stop() }
        }
        lifecycle.addObserver(observer)
        // The disposable built from the same observer, input, output and job is the effect's
        // result, so it is disposed when the key changes or the page leaves composition.
        YulaSettingsDisposable(lifecycle, observer, input, output, commandJob)
    }

    // A stable local lets the branch smart-cast. It also gives Disconnect the client shown in this
    // composition.
    val connected = client
    if (connected == null) {
        A4TextInput(
            value = tvAddress.value,
            onValueChange = { tvAddress.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Адрес ТВ из QR, например http://192.168.1.5:41234/…") },
        )
        TvActionButton(if (busy.value) "Подключаемся…" else "Подключиться к ТВ") {
            if (!busy.value) scope.launch {
                busy.value = true
                try {
                    val next = YulaClient(tvAddress.value)
                    // Shown while pair suspends, then replaced by the text pair returns. attach
                    // runs only after pairing succeeds.
                    phoneMessage.value = "Подтвердите подключение на ТВ"
                    phoneMessage.value = next.pair()
                    YulaPhoneSession.attach(next)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    phoneMessage.value = failure.message ?: "Не удалось подключиться к ТВ"
                } finally {
                    // Runs on success, failure and cancellation alike, so the button never stays
                    // stuck on "Подключаемся…".
                    busy.value = false
                }
            }
        }
    } else {
        Text(status, color = Color.White)
        A4TextInput(
            value = command.value,
            onValueChange = { command.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Назовите канал или команду: Юла, включи Матч ТВ") },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TvActionButton("Выполнить") { if (command.value.isNotBlank()) send(listOf(command.value)) }
            // One button toggles listening. In any non-idle phase a click cancels. When idle, it
            // first requests RECORD_AUDIO if that is missing, and otherwise starts.
            TvActionButton(phase.value.label, selected = phase.value != YulaListeningPhase.IDLE) {
                if (phase.value != YulaListeningPhase.IDLE) input.cancel()
                else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    microphone.launch(Manifest.permission.RECORD_AUDIO)
                } else if (!input.start()) phoneMessage.value = "Распознавание речи недоступно на этом устройстве"
            }
        }
        if (partial.value.isNotBlank()) Text("«${partial.value}»", color = tvMuted)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Twelve quick keys chunked by three give four rows, and weight(1f) makes the keys of
            // a row equally wide.
            yulaQuickKeys.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { (label, phrase) -> TvActionButton(label, Modifier.weight(1f)) { send(listOf(phrase)) } }
                }
            }
        }
        if (answer.value.isNotBlank()) Text(answer.value, color = Color.White)
        TvActionButton("Отключить пульт") {
            // The pending command is cancelled before disconnectYula runs, so no late reply lands
            // after the disconnect.
            commandJob.value?.cancel()
            scope.launch { disconnectYula(connected, busy, phoneMessage) }
        }
    }
    if (phoneMessage.value.isNotBlank()) Text(phoneMessage.value, color = tvMuted)
}
