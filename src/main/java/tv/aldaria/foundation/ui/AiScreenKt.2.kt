package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * The states are unwrapped to plain values before AiTvResults gets them, so that composable only
 * reads them. A click hands the title, URL and result states to openTvResult instead.
 */
@Composable
private fun LazyItemScope.AiResultsColumn(
    context: Context,
    results: MutableState<List<AiResult>>,
    loading: MutableState<Boolean>,
    intent: MutableState<AiIntent>,
    titleState: MutableState<String>,
    urlState: MutableState<String>,
    resultState: MutableState<AiResult?>
) {
    AiTvResults(
        results = aiResults(results),
        loading = isLoading(loading),
        intent = currentIntent(intent)
    ) { result -> openTvResult(context, titleState, urlState, resultState, result) }
}

@Composable
private fun LazyItemScope.RecommendationRow(
    list: List<JSONObject>,
    kind: ViewerKind,
    loading: MutableState<Boolean>,
    focusState: MutableState<Int>,
    titleState: MutableState<String>,
    urlState: MutableState<String>,
    subtitleState: MutableState<String>,
    resultState: MutableState<AiResult?>
) {
    // An empty list shows a text line instead of an empty row. The loading flag decides whether it
    // reads as still loading or as an empty result.
    if (list.isEmpty()) {
        Text(
            text = if (isRecommendationsLoading(loading)) "Загружаем стартовую подборку Lampa…" else "Подборка пока пуста. Введите запрос или повторите загрузку.",
            color = tvMuted,
            fontSize = 12.sp
        )
    } else LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keys must be unique within the row, because Compose rejects duplicate keys in a lazy
        // list. Two items that map to the same recommendationKey will fail here, not just render
        // twice.
        items(list.size, key = { index -> recommendationKey(list[index]) }) { index ->
            RecommendationCard(list[index], kind, focusState, titleState, urlState, subtitleState, resultState)
        }
    }
}

@Composable
private fun LazyItemScope.MovieCatalogRow(
    kind: ViewerKind,
    recommendationState: MutableState<List<JSONObject>>,
    loading: MutableState<Boolean>,
    focusState: MutableState<Int>,
    titleState: MutableState<String>,
    urlState: MutableState<String>,
    subtitleState: MutableState<String>,
    resultState: MutableState<AiResult?>
) {
    // The emptiness check reads the state while the row composes, so a write through
    // setRecommendations re-runs it. This switches between the message and the row.
    if (recommendations(recommendationState).isEmpty()) Text(text = if (isRecommendationsLoading(loading)) "Загружаем фильмы…" else "Каталог не вернул результаты. Повторите запрос.", color = tvMuted, fontSize = 12.sp) else LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The catalog list is read when the row content runs, not when it is remembered.
        val list = recommendations(recommendationState)
        // The same unique-key rule applies. Keys also let a card keep its remembered state and
        // focus when the list is replaced and an item moves.
        items(list.size, key = { index -> recommendationKey(list[index]) }) { index ->
            RecommendationCard(list[index], kind, focusState, titleState, urlState, subtitleState, resultState)
        }
    }
}

/**
 * Reading .value during composition subscribes the caller, so a later write recomposes it.
 */
private fun focusIndex(focusIndex: State<Int>): Int = focusIndex.value

private fun setRecommendations(recommendationState: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    recommendationState.value = list
}

private fun setQuery(queryState: MutableState<String>, text: String) {
    queryState.value = text
}

private fun setStatusMessage(status: MutableState<String>, text: String) {
    status.value = text
}

private fun setFocusIndex(focusIndex: MutableIntState, index: Int) {
    focusIndex.intValue = index
}

private fun setErrorText(error: MutableState<String>, text: String) {
    error.value = text
}

private fun setCategory(categoryState: MutableState<String>, category: String) {
    categoryState.value = category
}

internal fun setResults(resultsState: MutableState<List<AiResult>>, results: List<AiResult>) {
    resultsState.value = results
}

private fun setPage(pageState: MutableIntState, page: Int) {
    pageState.intValue = page
}

private fun setIntent(intentState: MutableState<AiIntent>, intent: AiIntent) {
    intentState.value = intent
}

private fun setJob(jobState: MutableState<Job?>, job: Job) {
    jobState.value = job
}

private fun setFocusIndexInt(intState: MutableIntState, value: Int) {
    intState.intValue = value
}

private fun setTitle(titleState: MutableState<String>, value: String) {
    titleState.value = value
}

private fun setSelectedResult(resultState: MutableState<AiResult?>, value: AiResult) {
    resultState.value = value
}

private fun setSubtitle(subtitleState: MutableState<String>, value: String) {
    subtitleState.value = value
}

private fun setPendingIntent(pendingState: MutableState<AiIntent?>, value: AiIntent) {
    pendingState.value = value
}

private fun setPendingResult(pendingState: MutableState<AiResult?>, value: AiResult) {
    pendingState.value = value
}

private fun rowIndex(state: State<Int>): Int = state.value

private fun setRowIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSelectedTitle(titleState: MutableState<String>, value: String) {
    titleState.value = value
}

private fun setSelectedUrl(urlState: MutableState<String>, value: String) {
    urlState.value = value
}

private fun setPlayerUrl(urlState: MutableState<String>, value: String) {
    urlState.value = value
}
