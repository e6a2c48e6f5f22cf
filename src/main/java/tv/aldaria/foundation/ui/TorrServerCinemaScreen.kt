/*
 * A Compose screen lets the viewer enter a TorrServer address, list that server's playlist or a
 * magnet playlist, open folder entries and play a video entry. All screen state lives in
 * remembered MutableStates, which the composable passes into load. load checks the input, starts
 * one coroutine in the screen's scope, and writes items, messages and the busy flag back. While
 * busy, the inputs are replaced by a progress bar and a cancel button. Choosing a playable entry
 * replaces the whole screen with the player until the player's back action clears it.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@Composable
fun TorrServerCinemaScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Детский профиль открывает отдельный экран.
    if (AiProfiles.active(ctx) == ViewerKind.CHILD) {
        // The return comes before any remember call, so a child profile never creates this
        // screen's state.
        ChildCinemaScreen(onBack)
        return
    }
    // The address is read from the "server" key only when this state is first created. load writes
    // it back only after a successful read.
    val prefs = remember { ctx.getSharedPreferences("a4_torrserver", Context.MODE_PRIVATE) }
    val server = remember { mutableStateOf(prefs.getString("server", "").orEmpty()) }
    val magnet = remember { mutableStateOf("") }
    // This holds the base that produced the current items. Playback uses this value, not the raw
    // text field.
    val loadedServer = remember { mutableStateOf("") }
    val items = remember { mutableStateOf(emptyList<TorrServerItem>()) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf<CinemaMovie?>(null) }
    // This keeps the running load so that Cancel can stop it.
    val job = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // This early return skips this screen's BackHandler, so back presses go to the player until
    // playing is set to null.
    playing.value?.let { item ->
        CinemaPlayer(item, item.streams, onBack = { playing.value = null })
        return
    }

    BackHandler(onBack = onBack)
    NightCinemaTheme {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .nightCinemaBackdrop()
            .padding(if (touchUi()) 12.dp else 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ScreenHeader("Торренты · TorrServer", onBack)
        Text(
            "Подключите свой TorrServer. Можно открыть сохранённую раздачу или magnet-ссылку. Поиска по торрент-каталогам здесь пока нет.",
            color = tvMuted,
        )
        if (!busy.value) {
            // Editing the address clears the list and the message, so entries from the old server
            // are not shown next to a new address.
            A4TextInput(server.value, { server.value = it; items.value = emptyList(); message.value = "" }, Modifier.fillMaxWidth(), { Text("Адрес TorrServer") }, singleLine = true)
            // The lambda captures the MutableState objects themselves, so it reads their current
            // values each time even though it is remembered.
            TvActionButton("Показать раздачи сервера", onClick = remember(scope, prefs) { { load(scope, busy, server, message, magnet, items, prefs, loadedServer, job) } })
            A4TextInput(magnet.value, { magnet.value = it }, Modifier.fillMaxWidth(), { Text("Magnet-ссылка") }, singleLine = true)
            TvActionButton("Открыть magnet-ссылку", onClick = remember(scope, prefs) { { load(scope, busy, server, message, magnet, items, prefs, loadedServer, job, magnet = true) } })
        } else {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            // Cancel only clears the list. busy is reset by the finally block in load.
            TvActionButton("Отменить", onClick = remember { { job.value?.cancel(); items.value = emptyList() } })
        }
        if (message.value.isNotBlank()) Text(message.value, color = tvMuted)
        if (items.value.isNotEmpty()) {
            TvActionButton("К списку раздач", onClick = remember(scope, prefs) { { load(scope, busy, server, message, magnet, items, prefs, loadedServer, job) } })
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            items(items.value.size, key = { items.value[it].url }) { index ->
                val item = items.value[index]
                val label = if (item.folder) "Открыть раздачу · " else "Смотреть · "
                TvActionButton(
                    label + item.title,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = remember(item, scope, prefs) {
                        {
                            // Taps are ignored during a load. load also returns at once if busy is
                            // set.
                            if (!busy.value) {
                                if (item.folder) load(scope, busy, server, message, magnet, items, prefs, loadedServer, job, url = item.url)
                                else playing.value = TorrServerCinema.movie(loadedServer.value, item)
                            }
                        }
                    },
                )
            }
        }
    }
    }
}

/**
 * When a url is given it is used first, then the magnet playlist, and otherwise the server's whole
 * playlist. A base of X gives X/playlistall/all.m3u. Errors from normalising the address or
 * building the target are shown synchronously, and no coroutine starts.
 */
private fun load(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    server: MutableState<String>,
    message: MutableState<String>,
    link: MutableState<String>,
    items: MutableState<List<TorrServerItem>>,
    prefs: SharedPreferences,
    loadedServer: MutableState<String>,
    job: MutableState<Job?>,
    url: String? = null,
    magnet: Boolean = false,
) {
    if (busy.value) return
    val base = try {
        TorrServerCinema.server(server.value)
    } catch (e: Throwable) {
        message.value = e.message.orEmpty(); return
    }
    val target = try {
        when {
            url != null -> url
            magnet -> TorrServerCinema.magnetPlaylist(base, link.value)
            else -> "$base/playlistall/all.m3u"
        }
    } catch (e: Throwable) {
        message.value = e.message.orEmpty(); return
    }
    // These are set before launching, so the progress UI appears at once and old entries
    // disappear.
    busy.value = true; message.value = ""; items.value = emptyList()
    job.value = scope.launch {
        // The finally block clears busy on success, failure and cancellation alike.
        try {
            val loaded = TorrServerCinema.read(base, target); items.value = loaded; loadedServer.value = base
            prefs.edit().putString("server", base).apply()
            if (loaded.isEmpty()) {
                message.value = "Нет доступных видео или раздач. Если видео есть на сервере, проверьте его внешний адрес и формат плейлиста."
            }
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException is a kind of CancellationException. ensureActive
            // rethrows if this job itself was cancelled, for example by Cancel, so only a real
            // timeout shows this message.
            coroutineContext.ensureActive(); message.value = "TorrServer не ответил вовремя. Повторите запрос."
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends without writing an error message.
            throw e
        } catch (e: Exception) {
            // A 401 or 403 maps to the authorisation message. An IllegalArgumentException shows
            // its own text. Any other failure gets the generic connection message.
            message.value = when {
                e is CinemaHttpException && (e.status == 401 || e.status == 403) -> "Сервер требует авторизацию или запрещает доступ. Авторизация пока не поддержана."
                e is IllegalArgumentException -> e.message.orEmpty()
                else -> "Не удалось подключиться к TorrServer. Проверьте адрес и сеть."
            }
        } finally { busy.value = false }
    }
}
