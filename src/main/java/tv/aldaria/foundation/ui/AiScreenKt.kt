package tv.aldaria.foundation.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope

// Main column of the AI screen: header, query controls, status text, the retry action and the progress bar.
@Composable
fun a4AiScreenLambda105(
    kind: ViewerKind,
    onBack: () -> Unit,
    context: Context,
    requestState: MutableState<*>,
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<*, *>,
    showControls: MutableState<Boolean>,
    showPanel: MutableState<Boolean>,
    query: MutableState<String>,
    busy: MutableState<Boolean>,
    catalogLoading: MutableState<Boolean>,
    catalog: MutableState<List<JSONObject>>,
    films: MutableState<*>,
    genres: MutableState<*>,
    years: MutableState<*>,
    ratings: MutableState<*>,
    sorts: MutableState<*>,
    results: MutableState<*>,
    footnote: MutableState<String>,
    pageToken: MutableState<*>,
    hasMore: MutableState<Boolean>,
    pendingQuery: MutableState<String>,
    intent: MutableState<AiIntent>,
    requestId: MutableIntState,
    requestKey: MutableIntState,
    statusText: MutableState<String>,
    cursor: MutableState<*>,
    lastError: MutableState<*>,
    pageIndex: MutableIntState,
    retryCount: MutableIntState,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Settings flips showControls by writing its negation. The API action only ever sets
        // showPanel to true and never closes it here.
        AiScreenHeader(
            title = kind.title,
            onBack = onBack,
            onSettings = { a4AiScreenLambda80(showControls, !a4AiScreenLambda79(showControls)) },
            onApi = { a4AiScreenLambda77(showPanel, true) },
        )
        // The controls are shown or hidden by the settings action in the header.
        if (a4AiScreenLambda79(showControls)) {
            ViewerControls()
        }
        // The keyboard action and the search button take different paths. Only onSearch submits
        // the current text through a4AiScreenSubmit with userInitiated = true.
        AiQueryControls(
            fillWidth = {
                A4TextInput(
                    value = a4AiScreenLambda42(query),
                    onChange = { a4AiScreenLambda43(query, it) },
                    modifier = it,
                    placeholder = `ComposableSingletons$AiScreenKt`.INSTANCE.`getLambda$1798215072$app`(),
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 14.sp),
                    keyboardAction = {
                        a4AiScreenLambda105_0_2_1(
                            kind,
                            context,
                            busy,
                            catalogLoading,
                            catalog,
                            films,
                            genres,
                            years,
                            ratings,
                            sorts,
                            results,
                            footnote,
                            pageToken,
                            hasMore,
                        )
                    },
                )
            },
            onSearch = {
                val query1 = a4AiScreenLambda42(query)
                tv.aldaria.foundation.ui.a4AiScreenSubmit(
                    context,
                    kind,
                    scope,
                    query,
                    pendingQuery,
                    intent,
                    results,
                    footnote,
                    pageToken,
                    hasMore,
                    catalog,
                    films,
                    genres,
                    years,
                    ratings,
                    sorts,
                    requestId,
                    requestKey,
                    requestState,
                    statusText,
                    catalogLoading,
                    cursor,
                    lastError,
                    pageIndex,
                    busy,
                    query1,
                    userInitiated = true,
                )
            },
            onMenu = {
                a4AiScreenLambda105_0_4_0(this@Column, launcher, footnote)
            },
        )
        // Catalog status and retry action, only when the intent loads the cinema catalog
        if (kind != ViewerKind.CHILD && aiLoadCinema(a4AiScreenLambda58(intent))) {
            // This can show alongside the status text and retry button when statusText is
            // non-blank during a load.
            if (a4AiScreenLambda15(catalogLoading)) {
                Text(text = "Загружаю каталог фильмов…", color = tvMuted, fontSize = 14.sp)
            }
            // The status area stays empty only when there is no status text and the catalog is
            // either loading or already filled. Otherwise the status text, if any, and the retry
            // button appear, so an empty catalog that has finished loading always offers a retry.
            if (a4AiScreenLambda18(statusText).isBlank() &&
                (a4AiScreenLambda15(catalogLoading) || a4AiScreenLambda5(catalog).isNotEmpty())
            ) {
                // Renders nothing, so a load in progress or a filled catalog with no message shows
                // neither status nor retry.
                Unit
            } else {
                if (a4AiScreenLambda18(statusText).isNotBlank()) {
                    Text(text = a4AiScreenLambda18(statusText), color = tvMuted, fontSize = 14.sp)
                }
                // Retry bumps retryCount and clears statusText before resubmitting. It reuses
                // pendingQuery rather than the text field, and falls back to a fixed default
                // prompt when that is blank.
                TvActionButton(
                    title = "Повторить загрузку AI",
                    onClick = {
                        a4AiScreenLambda22(retryCount, a4AiScreenLambda21(retryCount) + 1)
                        a4AiScreenLambda19(statusText, "")
                        val query1 = a4AiScreenLambda67(pendingQuery)
                        tv.aldaria.foundation.ui.a4AiScreenSubmit(
                            context,
                            kind,
                            scope,
                            query,
                            pendingQuery,
                            intent,
                            results,
                            footnote,
                            pageToken,
                            hasMore,
                            catalog,
                            films,
                            genres,
                            years,
                            ratings,
                            sorts,
                            requestId,
                            requestKey,
                            requestState,
                            statusText,
                            catalogLoading,
                            cursor,
                            lastError,
                            pageIndex,
                            busy,
                            query1.ifBlank { "Найди что-то интересное" },
                            false,
                            true,
                        )
                    },
                )
            }
        }
        // The footnote gets up to 3 lines on touch UI and is cut to 1 line otherwise.
        Text(
            text = a4AiScreenLambda46(footnote),
            color = tvMuted,
            fontSize = 12.sp,
            maxLines = if (touchUi()) {
                3
            } else {
                1
            },
        )
        // The progress bar is drawn only while busy is true.
        if (a4AiScreenLambda49(busy)) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = epgProgressColor())
        }
    }
}
