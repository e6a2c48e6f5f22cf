/*
 * Shows a full-screen channel search dialog for a TV remote, matching a caller-owned query against
 * a prebuilt index of SearchChannel records. The caller holds the query and changes it through
 * onQuery. The dialog reruns searchChannels off the main thread whenever the query or index
 * changes, and stores the hits together with the query they were computed for. The keyboard pane
 * and the results pane share those states and a FocusRequester, so the keyboard can hand focus to
 * results only when the hits match the current query. Voice input goes through the system speech
 * recognizer, and its first result comes back as a new query.
 */
package tv.aldaria.foundation.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.KeyEvent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lowercases, folds 'ё' into 'е' so both spellings match, and trims only the ends, keeping inner
 * spaces.
 */
fun searchText(value: String): String = value.lowercase()
    .replace('ё', 'е')
    .trim()

/**
 * Channel name and alias are compared as stored, so they only match if they were normalized the
 * same way as the tokens.
 */
fun searchChannels(index: List<SearchChannel>, query: String): List<ChannelEntry> {
    // Splitting on single spaces and dropping blanks turns "  Первый   канал " into the two tokens
    // "первый" and "канал".
    val tokens = searchText(query).split(' ').filter { it.isNotBlank() }
    // A blank query yields no hits rather than the whole index.
    if (tokens.isEmpty()) return emptyList()
    // Every token must be a substring of name or alias, and different tokens may hit different
    // fields: "news 24" matches name "news" with alias "24 hd". Index order is kept.
    return index.filter { channel -> tokens.all { channel.name.contains(it) || channel.alias.contains(it) } }
        .map { it.entry }
}

@Composable
fun ChannelSearchDialog(
    index: List<SearchChannel>,
    loading: Boolean,
    loadError: String,
    query: String,
    onQuery: (String) -> Unit,
    onDismiss: () -> Unit,
    onPlay: (ChannelEntry, List<ChannelEntry>) -> Unit,
) {
    // Holds the message shown when the recognizer cannot start; it is cleared before each attempt.
    val voiceError = remember { mutableStateOf("") }
    // Holds the hits for searchedQuery, which lags behind query while a search is pending.
    val matched = remember { mutableStateOf<List<ChannelEntry>>(emptyList()) }
    // True from the start of a search until its result is stored; it drives the "Поиск…" status.
    val matching = remember { mutableStateOf(false) }
    val searchedQuery = remember { mutableStateOf("") }
    val voiceFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Takes the first recognizer candidate and cuts it to 80 characters, the same limit the
    // keyboard applies.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.let { onQuery(it.take(80)) }
        }
        // Focus goes back to voiceFocus after the recognizer closes, whether or not it returned
        // text. runCatching absorbs the exception requestFocus throws when the requester is not
        // attached.
        scope.launch { runCatching { voiceFocus.requestFocus() } }
    }
    // A change of query or index cancels the running effect, even during the delay, so only the
    // latest query's result is stored.
    LaunchedEffect(query, index) {
        matching.value = true
        // Short debounce so fast typing does not rerun the search on every key
        delay(90)
        // Filtering scans the whole index, so it runs on the Default dispatcher to keep the UI
        // thread free.
        matched.value = withContext(Dispatchers.Default) { searchChannels(index, query) }
        // Set after matched, so the results list appears only once the hits and the current query
        // agree.
        searchedQuery.value = query
        matching.value = false
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.94f).background(tvBackground).padding(14.dp)
                .onPreviewKeyEvent { event ->
                    when (event.nativeKeyEvent.keyCode) {
                        // Returning false lets Back reach the Dialog, which dismisses through
                        // onDismiss.
                        KeyEvent.KEYCODE_BACK -> false
                        // Menu clears the query on key down and consumes both down and up, so the
                        // up event is not handled anywhere else.
                        KeyEvent.KEYCODE_MENU -> { if (event.type == KeyEventType.KeyDown) onQuery(""); true }
                        else -> ChannelSearchKeyHandler(onQuery, query, launcher, voiceError)(event)
                    }
                },
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader("Поиск каналов", onDismiss)
            Text(
                query.ifBlank { "Введите название канала" },
                modifier = Modifier.fillMaxWidth().background(tvSurface).padding(12.dp),
                color = if (query.isBlank()) tvMuted else Color.White,
                fontSize = 21.sp,
                maxLines = 2,
            )
            Text("Кнопка поиска или 00 — открыть · результаты обновляются при вводе", color = tvMuted, fontSize = 13.sp)
            if (loadError.isNotBlank()) {
                Text(
                    loadError,
                    color = focusYellow,
                    fontSize = 14.sp,
                )
            }
            if (voiceError.value.isNotBlank()) {
                Text(
                    voiceError.value,
                    color = focusYellow,
                    fontSize = 14.sp,
                )
            }
            BoxWithConstraints(modifier = Modifier.weight(1f)) {
                // Below 650 dp the keyboard sits above the results, each taking half the height;
                // otherwise they sit side by side, each taking half the width.
                if (maxWidth < 650.dp) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ChannelSearchKeyboard(query, onQuery, launcher, scope, voiceError, matched, searchedQuery, searchFocus, Modifier.fillMaxWidth().weight(1f))
                        ChannelSearchResults(loading, query, onPlay, matching, matched, searchedQuery, searchFocus, Modifier.fillMaxWidth().weight(1f))
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ChannelSearchKeyboard(query, onQuery, launcher, scope, voiceError, matched, searchedQuery, searchFocus, Modifier.weight(1f).fillMaxHeight())
                        ChannelSearchResults(loading, query, onPlay, matching, matched, searchedQuery, searchFocus, Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
        }
    }
}

/**
 * Starts free-form Russian speech recognition through the shared launcher; the result is handled
 * by the callback given to rememberLauncherForActivityResult.
 */
internal fun channelSearchDialogSpeak(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    voiceError: MutableState<String>,
) {
    voiceError.value = ""
    try {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Название канала")
        // Throws ActivityNotFoundException when no recognizer activity exists; it is turned into
        // an on-screen message instead of a crash.
        launcher.launch(intent)
    } catch (e: ActivityNotFoundException) {
        voiceError.value = "Голосовой поиск на этой приставке недоступен. Используйте клавиатуру ниже."
    } catch (e: SecurityException) {
        voiceError.value = "Система не разрешила голосовой ввод. Используйте клавиатуру ниже."
    }
}

@Composable
private fun ChannelSearchKeyboard(
    query: String,
    onQuery: (String) -> Unit,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>,
    scope: kotlinx.coroutines.CoroutineScope,
    voiceError: MutableState<String>,
    matched: MutableState<List<ChannelEntry>>,
    searchedQuery: MutableState<String>,
    searchFocus: FocusRequester,
    modifier: Modifier,
) {
    A4KeyboardKeys(
        query,
        { onQuery(it.take(80)) },
        { channelSearchDialogSpeak(launcher, voiceError) },
        modifier,
        {
            // Jumps to results only when there are hits and they belong to the current query;
            // during the debounce the hits are stale, so nothing happens.
            if (matched.value.isNotEmpty() && searchedQuery.value == query) scope.launch { runCatching { searchFocus.requestFocus() } }
        },
        "Результаты",
    )
}

@Composable
private fun ChannelSearchResults(
    loading: Boolean,
    query: String,
    onPlay: (ChannelEntry, List<ChannelEntry>) -> Unit,
    matching: MutableState<Boolean>,
    matched: MutableState<List<ChannelEntry>>,
    searchedQuery: MutableState<String>,
    firstFocus: FocusRequester,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Priority is loading, then pending search, then blank query, then count. The count is the
        // full size, so 240 hits reads "Найдено: 240 · первые 100".
        Text(
            if (loading) "Готовим список…" else if (matching.value) "Поиск…" else if (query.isBlank()) "Начните ввод" else "Найдено: ${matched.value.size}${if (matched.value.size > 100) " · первые 100" else ""}",
            color = tvMuted,
            fontSize = 14.sp,
        )
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // While a newer search is pending, the list renders empty rather than showing hits for
            // an older query.
            if (searchedQuery.value == query) {
                // At most 100 rows are composed, matching the "первые 100" note in the status
                // line.
                val visible = matched.value.take(100)
                // LazyColumn throws on duplicate keys, so lockKey must be unique among the visible
                // entries.
                items(visible.size, key = { visible[it].lockKey }) { index ->
                    ChannelSearchItem(visible, index, firstFocus, onPlay, matched)
                }
            }
        }
    }
}
