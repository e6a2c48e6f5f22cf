package tv.aldaria.foundation.ui

import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun submit(
    scope: CoroutineScope,
    text: String,
    echo: Boolean = true,
    forceFreshRecommendations: Boolean = false
) {
    if (text.isBlank()) return
    if (echo) input = text
    lastQuery = text
    val intent = parseAiIntent(text)
    if (intent.excludeHorror) AiProfiles.banHorror(context, true)
    if (intent.command == AiCommand.OPEN_RESULT) {
        // A missing index becomes -1, which fails every range check and ends at the prompt to pick
        // a number.
        val index = intent.resultIndex ?: -1
        if (aiShowTvSearch(lastIntent) && index in 0 until minOf(30, results.size)) {
            openTvResult(results[index])
            return
        }
        if (cinemaItems.isNotEmpty() && kind != ViewerKind.CHILD && index in cinemaItems.indices) {
            openCinema(item = cinemaItems[index].toString())
            return
        }
        if (index in 0 until minOf(resultLimit, results.size)) {
            openTvResult(results[index])
            return
        }
        message = "Выберите номер из показанных вариантов"
        return
    }
    if (intent.command == AiCommand.CONTINUE_MOVIE) {
        if (kind == ViewerKind.CHILD) {
            message = "Lampa закрыта в детском профиле"
            return
        }
        if (CinemaPlaybackHistory.history(context).isEmpty()) {
            message = "История Кино пока пуста"
            return
        }
        openCinema(continueResume = true)
        return
    }
    if (intent.command == AiCommand.HELP) {
        message = "Проверьте источник EPG в настройках ТВ и обновите программу передач. Команды: «Найди фильм Такси», «Что сейчас по ТВ», «Открой избранное», «Включи второй», «Другое», «Без ужасов». Свободный чат пока не подключён."
        return
    }
    // Ids shown on the current page are collected before results are cleared below, so MORE can
    // skip them.
    val previousIds = if (intent.command == AiCommand.MORE) results.take(resultLimit).map { it.id }.toSet() else emptySet()
    val effectiveIntent = when (intent.command) {
        AiCommand.MORE -> lastIntent
        // Only the two length phrases replace the query. The topic falls back to the previous one,
        // and horror exclusion stays on once set.
        AiCommand.REFINE -> lastIntent.copy(
            query = if (intent.query in setOf("на полчаса", "покороче")) intent.query else lastIntent.query,
            topic = intent.topic ?: lastIntent.topic,
            excludeHorror = intent.excludeHorror || lastIntent.excludeHorror
        )
        else -> if (intent.cinemaKind == CinemaLookupKind.STORY && lastIntent.cinemaKind == CinemaLookupKind.STORY && aiText(text).startsWith("там ")) {
            intent.copy(query = "${lastIntent.query} ${intent.query}")
        } else intent
    }
    lastIntent = effectiveIntent
    // Decided from the raw intent. MORE advances the page and everything else restarts at 1, which
    // also limits the shelf to the first page.
    page = if (intent.command == AiCommand.MORE) page + 1 else 1
    // Any refresh held from the previous request is released before a new one may be acquired.
    if (refreshing) {
        RecommendationRefresh.release(kind)
        refreshing = false
    }
    val shouldLoadCinema = kind != ViewerKind.CHILD && aiLoadCinema(effectiveIntent) &&
        effectiveIntent.command == AiCommand.RECOMMEND && effectiveIntent.topic == null &&
        page == 1
    val shelf = if (shouldLoadCinema) {
        CinemaShelf.read(context, kind).filter {
            recommendationBackend(it) == RecommendationBackend.LAMPA &&
                !it.optBoolean("adult") &&
                LampaMemory.topic(it) !in AiProfiles.banned(context, kind) &&
                LampaMemory.topic(it) != "horror"
        }
    } else emptyList()
    val acquired = if (shouldLoadCinema) {
        RecommendationRefresh.acquire(context, kind, forceFreshRecommendations)
    } else true
    // True only when this call acquired the refresh, so the release above frees exactly what an
    // earlier submit holds.
    refreshing = shouldLoadCinema && acquired
    cinemaItems = shelf
    cinemaStatus = ""
    // If the refresh could not be acquired, no cinema request is built. Requests that skip the
    // shelf count as acquired.
    if (kind != ViewerKind.CHILD && acquired && aiLoadCinema(effectiveIntent)) {
        cinemaLoading = true
        // For any non-adult profile, horror is always excluded.
        cinemaRequest = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("kind", if (effectiveIntent.command == AiCommand.FIND) effectiveIntent.cinemaKind.name else "RECOMMEND")
            .put("method", if (effectiveIntent.command == AiCommand.FIND)
                "search/multi?include_adult=false&query=${URLEncoder.encode(effectiveIntent.query, "UTF-8")}&page=$page"
            else "${AiCinemaRecommendations.url(context, effectiveIntent)}&page=$page")
            .put("query", if (effectiveIntent.command == AiCommand.FIND) effectiveIntent.query else "")
            .put("excludeHorror", effectiveIntent.excludeHorror || kind != ViewerKind.ADULT || "horror" in AiProfiles.banned(context, kind))
            .put("page", page)
            .put("topic", effectiveIntent.topic)
            .toString()
    } else {
        cinemaLoading = false
        cinemaRequest = ""
    }
    searchJob?.cancel()
    // Bumping generation makes callbacks and results of the previous job stale, since they are
    // checked against the number captured here.
    generation += 1
    val currentGeneration = generation
    busy = true
    results = emptyList()
    resultLimit = 6
    message = "Ищу в ваших плейлистах и загруженной EPG…"
    searchJob = scope.launch {
        var incrementalDeliveries = 0
        try {
            val foundResults = AiCatalog.search(context, effectiveIntent, previousIds,
                onGuideMatch = { incrementalDeliveries += 1 },
                onPartialResults = { partial ->
                    if (AiProfiles.active(context) == kind && generation == currentGeneration) {
                        results = partial
                    }
                })
            // Results of a superseded request or of another profile are dropped
            if (AiProfiles.active(context) == kind && generation == currentGeneration) {
                results = foundResults
                message = when {
                    foundResults.isEmpty() && kind == ViewerKind.CHILD ->
                        "Нет подходящих разрешённых каналов. Взрослый может настроить список в профиле."
                    foundResults.isEmpty() && !aiLoadCinema(effectiveIntent) ->
                        "Подходящих каналов или передач нет. Проверьте плейлисты, избранное и загруженную EPG."
                    foundResults.isEmpty() && effectiveIntent.command != AiCommand.FIND -> AiCinemaRecommendations.reason(context, effectiveIntent) + ". Подбираю фильмы прямо здесь."
                    foundResults.isEmpty() -> "Совпадений в доступных каналах и загруженной EPG нет. Можно продолжить поиск в Кино — Lampa."
                    effectiveIntent.command == AiCommand.FIND -> "Нашёл ${foundResults.size} вариантов в ТВ. Каналы и передачи показаны ниже."
                        else ->
                        "Подбираю по просмотрам ТВ и Кино: ${AiProfiles.summary(context)}. ${AiCinemaRecommendations.reason(context, effectiveIntent)}. Новые фильмы появятся ниже."
                }
                // Overrides the summary whenever guide matches arrived in pieces.
                if (incrementalDeliveries > 0) {
                    message = "Показаны результаты просмотренной части EPG. Поиск ограничен по времени; повторите запрос для обновления."
                }
            }
        } catch (error: CancellationException) {
            // Coroutine cancellation must propagate. Otherwise the generic catch below would
            // report a search superseded by a newer submit as a failure.
            throw error
        } catch (error: Exception) {
            message = "Не удалось выполнить поиск: ${error.message}"
            AppDiagnostics.record("AI поиск", error)
        } finally {
            // Only the newest search clears busy, so a cancelled older job finishing late cannot
            // hide the progress of the current one.
            if (generation == currentGeneration) busy = false
        }
    }
}
