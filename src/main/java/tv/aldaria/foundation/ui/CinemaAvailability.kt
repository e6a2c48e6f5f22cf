/*
 * Checks whether a movie can be played now and returns a state, the movie as best resolved, and a
 * message. `check` builds a cache key from the enabled sources, the last translation, season and
 * episode, and the flags. It then runs the whole lookup under a 35-second limit: shortcuts first,
 * then filling in a missing playback identity, then resolving streams. Failures become FAILED or
 * UNAVAILABLE results, while cancellation of the caller is rethrown. Only AVAILABLE results for
 * "direct" movies enter the process-wide cache.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

internal object CinemaAvailability {
    /**
     * `at` holds a `System.nanoTime` reading, which is only meaningful when subtracted from
     * another `nanoTime` reading.
     */
    private data class Entry(val at: Long, val result: CinemaAvailabilityResult)
    private val cache = ConcurrentHashMap<String, Entry>()

    fun clear() = cache.clear()

    suspend fun check(context: Context, movie: CinemaMovie, animeOnly: Boolean = false, force: Boolean = false, preferUhd: Boolean = false): CinemaAvailabilityResult {
        val store = CinemaStore(context)
        /**
         * Enabling, disabling or re-pointing any source changes this signature, so cached results
         * stop matching.
         */
        val signature = store.sources().filter { it.enabled }.joinToString { "${it.id}:${it.url}" }
        val key = listOf(movie.id, signature, store.lastTranslation(movie), store.lastSeason(movie), store.lastEpisode(movie), preferUhd, animeOnly).joinToString("|")
        // Cached results for direct movies stay valid for 90 seconds.
        if (!force && movie.sourceId == "direct") cache[key]?.takeIf { System.nanoTime() - it.at < 90_000_000_000L }?.let { return it.result }
        var target = movie
        val result = try {
            withTimeout(35_000) {
                // A direct movie with any http or https stream counts as available without
                // touching the network.
                if (movie.sourceId == "direct" && movie.streams.any { it.url.startsWith("https://") || it.url.startsWith("http://") }) {
                    return@withTimeout CinemaAvailabilityResult(CinemaAvailabilityState.AVAILABLE, movie, "Личный видеопоток")
                }
                if (animeOnly && !cinemaIsAnime(movie.genres)) return@withTimeout CinemaAvailabilityResult(CinemaAvailabilityState.NO_MATCH, movie, "Не относится к аниме.")
                if (!cinemaHasPlaybackIdentity(movie) && NightJsonHttp.allowed(movie.pageUrl)) {
                    try {
                        target = withTimeout(15_000) { NightMediaRepository.details(movie) }
                    } catch (missingIdentity: TimeoutCancellationException) {
                        // Rethrows if the enclosing coroutine was cancelled. Otherwise the
                        // 15-second details timeout is rethrown below and the outer handler
                        // reports it as FAILED.
                        currentCoroutineContext().ensureActive()
                        if (!cinemaHasPlaybackIdentity(movie)) throw missingIdentity
                        // The movie already has a playback identity, so resolving continues without details.
                    } catch (cancelled: CancellationException) {
                        // `TimeoutCancellationException` is a `CancellationException`, so it must
                        // be caught first. This clause must precede `Exception` so that
                        // cancellation propagates.
                        throw cancelled
                    } catch (missingIdentity: Exception) {
                        if (!cinemaHasPlaybackIdentity(movie)) throw missingIdentity
                        // The movie already has a playback identity, so resolving continues without details.
                    }
                }
                // Only these source types resolve a movie directly. Without one, the identity
                // lookups and automatic resolution below apply.
                val source = store.sources().firstOrNull { it.enabled && it.id == movie.sourceId && it.type in setOf("m3u", "json", "msx", "aniliberty", "animevost") }
                if (source == null && !cinemaHasPlaybackIdentity(target)) {
                    // The two identity lookups run in turn, each capped at 8 seconds. The second
                    // is skipped once an identity is found.
                    target = withTimeout(8_000) { CinemaImdbIdentity.resolve(target) }
                }
                if (source == null && !cinemaHasPlaybackIdentity(target)) {
                    target = withTimeout(8_000) { CinemaIdentityResolver.resolve(context, target) }
                }
                if (source == null && !cinemaHasPlaybackIdentity(target)) {
                    return@withTimeout CinemaAvailabilityResult(CinemaAvailabilityState.NO_MATCH, target, "Источник не предоставил точный идентификатор фильма.")
                }
                val resolved = if (source == null) {
                    // Preferences are read from the original movie, matching the cache key.
                    CinemaRepository.resolveAuto(store.sources(), target.copy(sourceId = "native_auto"), store.lastTranslation(movie), store.lastSeason(movie), store.lastEpisode(movie), preferUhd)
                } else {
                    CinemaRepository.resolve(source, target)
                }
                // Reference streams and blank URLs are not counted as playable.
                val playable = resolved.streams.filter { it.url.isNotBlank() && !CdnVideoHubSource.isReference(it) }
                // The quality shown is from the largest pixel area, computed in `Long`. For
                // example, 1920×1080 = 2,073,600 beats 1280×720 = 921,600.
                if (playable.isNotEmpty()) CinemaAvailabilityResult(CinemaAvailabilityState.AVAILABLE, resolved, "Доступно · ${cinemaQuality(playable.maxBy { it.width.toLong() * it.height })}")
                else CinemaAvailabilityResult(CinemaAvailabilityState.UNAVAILABLE, target, "Варианты просмотра сейчас отсутствуют.")
            }
        } catch (timeout: TimeoutCancellationException) {
            // The 35-second timeout leaves this coroutine active, so it yields FAILED. A real
            // cancellation is rethrown here instead.
            currentCoroutineContext().ensureActive()
            CinemaAvailabilityResult(CinemaAvailabilityState.FAILED, target, "Источник просмотра не ответил вовремя.")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (unavailable: CinemaUnavailableException) {
            CinemaAvailabilityResult(CinemaAvailabilityState.UNAVAILABLE, target, "Варианты просмотра сейчас отсутствуют.")
        } catch (error: Exception) {
            // Logs the exception class and at most ten stack frames before reporting FAILED.
            AppDiagnostics.event("Ночь · просмотр · ${error.javaClass.simpleName}\n${error.stackTrace.take(10).joinToString("\n")}")
            CinemaAvailabilityResult(CinemaAvailabilityState.FAILED, target, cinemaPlaybackFailureMessage("Просмотр", error))
        }.copy(verifiedAt = System.currentTimeMillis())
        if (result.state == CinemaAvailabilityState.AVAILABLE && movie.sourceId == "direct") {
            // At 32 entries the whole cache is emptied rather than evicting single entries.
            if (cache.size >= 32) cache.clear()
            cache[key] = Entry(System.nanoTime(), result)
        }
        return result
    }
}
