package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Back closes the innermost layer first: the result, then the dialog, and only then leaves the
 * screen.
 */
private fun handleBack(
    onBack: () -> Unit,
    result: MutableState<AiResult?>,
    showDialog: MutableState<Boolean>,
) {
    if (result.value != null) result.value = null
    else if (showDialog.value) showDialog.value = false
    else onBack()
}

private fun applyCinemaRecommendations(
    kind: ViewerKind,
    context: Context,
    payloadJson: MutableState<String>,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    refreshPending: MutableState<Boolean>,
    intent: MutableState<AiIntent>,
    hint: MutableState<String>,
    storedCards: MutableState<List<JSONObject>>,
    requestId: String,
    cards: List<JSONObject>,
    problem: String?,
) {
    // Answers to an outdated request are ignored.
    val activeRequest = runCatching {
        JSONObject(payloadJson.value).optString("id")
    }.getOrDefault("")
    if (requestId != activeRequest) return
    // Stale answers return before this, so a newer request keeps its busy flag and status.
    busy.value = false
    status.value = problem.orEmpty()
    // The flag is cleared so that a later answer does not release the refresh twice.
    if (refreshPending.value) {
        RecommendationRefresh.release(kind)
        refreshPending.value = false
    }
    if (cards.isNotEmpty() &&
        intent.value.cinemaKind == CinemaLookupKind.STORY
    ) {
        // For other lookups, or with no cards, the previous hint is kept.
        hint.value = "Возможные совпадения по описанию. Уточните детали, " +
            "если нужного фильма нет."
    } else if (cards.isNotEmpty() &&
        intent.value.cinemaKind == CinemaLookupKind.ACTOR
    ) {
        hint.value = "Фильмы с найденным актёром. Выберите постер."
    }
    // Search results are not written to the shelf.
    if (cards.isNotEmpty() && intent.value.command != AiCommand.FIND) {
        CinemaShelf.write(context, kind, cards)
        CinemaState.changed()
    }
    val watchedIds = CinemaPlaybackHistory.history(context, kind)
        .map { it.optString("id") }.toSet()
    // With no new cards the previous list is filtered again. A search keeps
    // watched titles and titles rated 2.
    val source = if (cards.isEmpty()) storedCards.value else cards
    val order = RecommendationOrder(context, kind, intent)
    val seen = mutableSetOf<String>()
    // A rating of -1 removes a title even from search results.
    val filtered = source.filter {
        val topic = LampaMemory.topic(it)
        !it.optBoolean("adult") &&
            topic !in AiProfiles.banned(context, kind) &&
            // Horror is shown only to the adult profile.
            (kind == ViewerKind.ADULT || topic != "horror") &&
            (!intent.value.excludeHorror || topic != "horror") &&
            (intent.value.command == AiCommand.FIND ||
                it.optString("id") !in watchedIds) &&
            AiProfiles.rating(context, "cinema:tmdb:${it.optString("id")}") != -1 &&
            (intent.value.command == AiCommand.FIND ||
                AiProfiles.rating(context, "cinema:tmdb:${it.optString("id")}") != 2)
    }.filter { seen.add(recommendationKey(it)) }
        .sortedWith(order)
    storedCards.value = filtered
}
