/*
 * Parses a JSON request string inside a Compose effect, runs it through a timed fetch and reports
 * cards or a Russian error message to a callback. aiCinemaRequest turns timeouts and ordinary
 * exceptions into empty responses with a message but rethrows cancellation, and AiCinemaLoader
 * restarts whenever the request string changes, which cancels the previous run.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal suspend fun aiCinemaRequest(
    plan: JSONObject,
    timeoutMs: Long = 20_000L,
    fetch: suspend (JSONObject) -> AiCinemaResponse = { AiCinemaNative.request(it) },
): AiCinemaResponse = try {
    withTimeout(timeoutMs) { fetch(plan) }
} catch (timeout: TimeoutCancellationException) {
    // The timeout exception is itself a cancellation, so this rethrows if the caller was
    // cancelled, and only a genuine timeout becomes the retry message.
    currentCoroutineContext().ensureActive()
    AiCinemaResponse(
        emptyList(),
        "Каталог не ответил вовремя. Нажмите «Повторить загрузку AI».",
    )
} catch (cancelled: CancellationException) {
    // This branch must follow the timeout one, because TimeoutCancellationException is a subclass,
    // and rethrowing keeps cancellation out of the generic Exception branch.
    throw cancelled
} catch (error: Exception) {
    AppDiagnostics.record("AI · каталог", error)
    AiCinemaResponse(
        emptyList(),
        "Не удалось загрузить фильмы. Проверьте подключение и повторите запрос.",
    )
}

/** One-shot loader: sends a request when [request] changed. */
@Composable
internal fun AiCinemaLoader(
    request: String,
    onResult: (requestId: String, cards: List<JSONObject>, error: String?) -> Unit,
) {
    // Keeps the latest callback without restarting the effect when only onResult changes.
    val currentOnResult by rememberUpdatedState(onResult)
    LaunchedEffect(request) {
        if (request.isBlank()) return@LaunchedEffect
        // Malformed JSON gives null instead of throwing, and it is reported with an empty request
        // id.
        val plan = runCatching { JSONObject(request) }.getOrNull()
        if (plan == null) {
            currentOnResult("", emptyList(), "Не удалось подготовить запрос. Повторите поиск.")
            return@LaunchedEffect
        }
        val response = aiCinemaRequest(plan)
        // A newer request cancels this effect, so a stale response is never delivered.
        coroutineContext.ensureActive()
        // optString gives an empty id when the plan has no "id" field.
        currentOnResult(plan.optString("id"), response.cards, response.error)
    }
}
