/*
 * Resolves a movie's playback streams from up to two providers in parallel, merges them and picks
 * which streams to try and in what order. cinemaResolveProviders runs each provider's resolve
 * under a timeout and records failures. Any successful results go to cinemaMergeProviders, which
 * tags stream labels with the provider name. cinemaEpisodeVariants builds a try-list for the first
 * stream's episode, adding reserves from cinemaPlaybackReserves. When a stream fails,
 * cinemaNextPlayableIndex and cinemaFreshPlaybackCandidates use the same episode, blank-URL,
 * reference and rejected-URL checks to find what to play next.
 */
package tv.aldaria.foundation.ui

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun cinemaResolveProviders(
    sources: List<CinemaSource>,
    movie: CinemaMovie,
    resolve: suspend (CinemaSource) -> CinemaMovie,
): CinemaMovie = coroutineScope {
    val failures = ConcurrentLinkedQueue<Exception>()
    // The identity check looks only at the movie, so if it fails every source is dropped and
    // require throws. take(2) keeps the first two qualifying sources in list order.
    val providers = sources.filter { it.enabled && it.type in listOf("cdnvideohub", "collaps") && cinemaHasPlaybackIdentity(movie) }.take(2)
    require(providers.isNotEmpty()) { "Включите источник просмотра в настройках кино" }
    val results = providers.map { source ->
        async {
            try {
                // A provider succeeds only if it returns at least one stream with a non-blank URL
                // that is not a reference. Otherwise its result is recorded as a
                // CinemaUnavailableException failure.
                withTimeout(18_000L) { resolve(source) }.takeIf { resolved ->
                    resolved.streams.any { stream -> stream.url.isNotBlank() && !CdnVideoHubSource.isReference(stream) }
                }
                    ?: throw CinemaUnavailableException("Варианты просмотра не найдены")
            } catch (exception: TimeoutCancellationException) {
                // A timeout of this provider only counts as a failure while the caller is still active
                kotlin.coroutines.coroutineContext.ensureActive()
                failures += exception
                null
            } catch (exception: CancellationException) {
                // This branch must stay below the timeout branch, which is a subtype of this
                // exception. Other cancellations are rethrown so cancelling the caller stops the
                // scope instead of being counted as a provider failure.
                throw exception
            } catch (exception: Exception) {
                // The provider yields null, so the other provider can still supply results.
                failures += exception
                null
            }
        }
    }.awaitAll().filterNotNull()
    if (results.isNotEmpty()) return@coroutineScope cinemaMergeProviders(movie, results)
    // This applies only when every failure is "no variants". For example, one timeout plus one
    // unavailable failure gives CinemaResolutionException instead.
    if (failures.isNotEmpty() && failures.all { failure -> failure is CinemaUnavailableException }) throw CinemaUnavailableException("Доступных вариантов просмотра нет")
    // Labels come from all failures; the first failure is the cause and the rest are attached as
    // suppressed.
    throw CinemaResolutionException(failures.map(::cinemaFailureLabel), failures.firstOrNull()).apply {
        failures.drop(1).forEach { failure -> addSuppressed(failure) }
    }
}

internal fun cinemaMergeProviders(requested: CinemaMovie, candidates: List<CinemaMovie>): CinemaMovie {
    // All three identifiers must match the request, so a provider returning a different title is
    // discarded.
    val compatible = candidates.filter { it.id == requested.id && it.imdbId == requested.imdbId && it.kinopoiskId == requested.kinopoiskId }
    if (compatible.isEmpty()) throw CinemaContentException("IDENTITY", "Источники вернули другой фильм")
    // Candidates with the largest directly playable picture come first
    val orderedCandidates = compatible.sortedByDescending { candidate ->
        candidate.streams
            .filterNot { stream -> CdnVideoHubSource.isReference(stream) }
            .maxOfOrNull { stream -> stream.width.toLong() * stream.height } ?: 0L
    }
    // Labels become "Provider · label", with blank parts dropped. distinctBy keeps the first copy,
    // so duplicates come from the higher-ranked candidate.
    val rawStreams = orderedCandidates.flatMap { candidate ->
        val prefix = when (candidate.sourceId) {
            "cdnvideohub" -> "CDNVideoHub"
            "collaps" -> "Collaps"
            else -> candidate.sourceId
        }
        candidate.streams.map { stream ->
            stream.copy(label = listOf(prefix, stream.label).filter { part -> part.isNotBlank() }.joinToString(" · "))
        }
    }.distinctBy { stream -> Triple(stream.url, stream.season, stream.episode) }
    // Metadata comes from the top-ranked candidate.
    val merged = orderedCandidates.first().copy(streams = rawStreams, sourceId = "native_auto")
    return merged
}

internal fun cinemaPlaybackReserves(selected: List<CinemaStream>, all: List<CinemaStream>, cap: Int): List<CinemaStream> {
    val first = selected.firstOrNull() ?: return emptyList()
    val selectedUrls = selected.map(CinemaStream::url).toSet()
    // Reserves only cover the first selected stream's season and episode. With cap 0 there is no
    // height limit. With cap 720, a 1080 MP4 is dropped but a 1080 HLS or DASH stream is kept. The
    // stable sort puts streams with the same translation first and otherwise keeps their original
    // order.
    return all
        .filter { stream -> stream.url !in selectedUrls && !CdnVideoHubSource.isReference(stream) && stream.url.isNotBlank() }
        .filter { stream -> stream.season == first.season && stream.episode == first.episode }
        .filter { stream -> cap == 0 || stream.height <= cap || stream.mime.contains("mpegURL", true) || stream.mime.contains("dash", true) }
        .distinctBy(CinemaStream::url)
        .sortedBy { stream -> if (stream.translation == first.translation) 0 else 1 }
}

internal fun cinemaEpisodeVariants(
    input: List<CinemaStream>,
    all: List<CinemaStream>,
    cap: Int,
): List<CinemaStream> {
    val primary = input.firstOrNull() ?: return emptyList()
    val sameEpisode = input.filter { stream ->
        stream.season == primary.season && stream.episode == primary.episode &&
            stream.url.isNotBlank() && !CdnVideoHubSource.isReference(stream)
    }
    val ordered = CinemaDevicePlayback.order(sameEpisode, cap)
    val alternates = CinemaDevicePlayback.order(cinemaPlaybackReserves(ordered, all, cap), cap)
    // Ordered streams come before alternates, and each URL keeps its first position.
    return (ordered + alternates).distinctBy { stream -> stream.url }
}

/**
 * Applies the same checks as cinemaNextPlayableIndex, but without a height cap or reordering.
 */
internal fun cinemaFreshPlaybackCandidates(
    selected: CinemaStream,
    fresh: List<CinemaStream>,
    rejectedUrls: Set<String>,
): List<CinemaStream> = fresh
    .filter { stream ->
        stream.url.isNotBlank()
            && stream.url !in rejectedUrls
            && !CdnVideoHubSource.isReference(stream)
            && stream.season == selected.season
            && stream.episode == selected.episode
    }
    .distinctBy(CinemaStream::url)

/**
 * Only indices after currentIndex are scanned. Returns null when none pass, for example when
 * currentIndex is the last index.
 */
internal fun cinemaNextPlayableIndex(
    variants: List<CinemaStream>,
    currentIndex: Int,
    rejectedUrls: Set<String>,
    selected: CinemaStream,
): Int? = (currentIndex + 1 until variants.size).firstOrNull { index ->
    val stream = variants[index]
    stream.url.isNotBlank()
        && stream.url !in rejectedUrls
        && !CdnVideoHubSource.isReference(stream)
        && stream.season == selected.season
        && stream.episode == selected.episode
}
