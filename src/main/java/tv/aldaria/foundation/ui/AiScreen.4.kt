package tv.aldaria.foundation.ui

import android.content.Intent
import android.content.Context
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun searchResultsSection(kind: ViewerKind, context: Context, busy: MutableState<Boolean>, searching: MutableState<Boolean>, lastRecommended: MutableState<List<JSONObject>>, externalFirst: MutableState<String>, externalTmdbId: MutableState<Int>, externalIndex: MutableState<Int>, selectionLocked: MutableState<Boolean>, cinemaPageIndex: MutableState<Int>, tvResults: MutableState<List<AiResult>>, selectedTitle: MutableState<String>, selectedYear: MutableState<String>, selected: MutableState<AiResult?>) {
    // The label sits above the list, which still renders, so stale results stay visible while a
    // search runs.
    if (busy.value || searching.value) Text("Поиск…", color = tvMuted)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Keys must be unique across the whole LazyColumn, and Compose throws on a duplicate. TV
        // keys get a "tv:" prefix to keep them apart from recommendation keys. Shows at most 8
        // recommendations and 12 TV results.
        items(lastRecommended.value.take(8), key = { recommendationKey(it) }) { item -> aiResultRowItem(item, kind, externalFirst, externalTmdbId, externalIndex, selectionLocked, cinemaPageIndex) }
        items(tvResults.value.take(12), key = { "tv:" + it.id }) { item -> TvActionButton(item.title) { openTvResult(context, selectedTitle, selectedYear, selected, item) } }
    }
}

/**
 * Fixed to Russian free-form speech. The result arrives through the launcher's callback, not here.
 */
private fun ColumnScope.startVoiceInput(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, voiceError: MutableState<String>) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        .putExtra(RecognizerIntent.EXTRA_PROMPT, "Что хотите посмотреть?")
    // launch throws when no activity handles speech recognition. The user then gets a keyboard
    // hint instead of a crash.
    runCatching { launcher.launch(intent) }.onFailure { voiceError.value = "На устройстве нет службы голосового ввода. Используйте клавиатуру." }
}

private fun LazyListScope.AiPageItems(kind: ViewerKind, recommendedShelf: List<JSONObject>, intent: MutableState<AiIntent>, context: Context, tvResults: MutableState<List<AiResult>>, tvLoadFailed: MutableState<Boolean>, selectedTitle: MutableState<String>, selectedYear: MutableState<String>, selected: MutableState<AiResult?>, cinemaResults: List<JSONObject>, externalMovie: MutableState<Boolean>, externalFirst: MutableState<String>, externalTmdbId: MutableState<Int>, externalIndex: MutableState<Int>, selectionLocked: MutableState<Boolean>, cinemaPageIndex: MutableState<Int>, lastRecommended: MutableState<List<JSONObject>>, status: MutableState<String>, scope: CoroutineScope, voiceError: MutableState<String>, query: MutableState<String>, requestId: MutableIntState, tvScope: MutableIntState, error: MutableState<String>, personalMode: MutableState<String?>, discoverySources: MutableState<String?>, personalIndex: MutableIntState) {
    if (aiShowTvSearch(intent.value)) item { tvSearchItem(context, tvResults, tvLoadFailed, intent, selectedTitle, selectedYear, selected) }
    // Child viewers and FIND commands never get the now-playing shelf.
    if (kind != ViewerKind.CHILD && aiLoadCinema(intent.value) && intent.value.command != AiCommand.FIND) {
        item { sectionLabel("Сейчас в кино") }
        item { cinemaShelfItem(cinemaResults, kind, externalMovie, externalFirst, externalTmdbId, externalIndex, selectionLocked, cinemaPageIndex) }
    }
    // && binds tighter than ||, so the header shows when recommendations exist, or under the
    // cinema-shelf conditions.
    if (lastRecommended.value.isNotEmpty() || kind != ViewerKind.CHILD && aiLoadCinema(intent.value) && intent.value.command != AiCommand.FIND) {
        item { Text(if (intent.value.command == AiCommand.FIND) "Кино · результаты поиска" else "Результаты поиска и рекомендации", color = Color.White, fontSize = 20.sp) }
        item {
            otherMoviesButtonItem(kind, lastRecommended, externalMovie, externalFirst, externalTmdbId, externalIndex, selectionLocked, cinemaPageIndex)
        }
    }
    // Shown only when the TV search item is not, so the two never appear together.
    if (!aiShowTvSearch(intent.value)) item { PersonalTvShelf { show -> openTvResult(context, selectedTitle, selectedYear, selected, show) } }
    // Calls submit again with the same state holders, passing "Другое" as the last argument.
    if (lastRecommended.value.isNotEmpty()) item { TvActionButton("Другие фильмы") { submit(context, kind, scope, voiceError, query, intent, tvResults, selectedTitle, selectedYear, selected, lastRecommended, externalFirst, externalTmdbId, externalIndex, selectionLocked, cinemaPageIndex, requestId, tvScope, status, error, externalMovie, personalMode, discoverySources, personalIndex, tvLoadFailed, "Другое") } }
    // No viewer-kind check here, so child viewers can still see this shelf.
    if (recommendedShelf.isNotEmpty() && aiLoadCinema(intent.value) && intent.value.command != AiCommand.FIND) {
        item { sectionLabel("Рекомендованное") }
        item { LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) { items(recommendedShelf, key = { recommendationKey(it) }) { item -> aiResultRowItem(item, kind, externalFirst, externalTmdbId, externalIndex, selectionLocked, cinemaPageIndex) } } }
    }
}
