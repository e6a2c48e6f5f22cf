/*
 * Merges anime catalog pages from two sources into one filtered page. Both loads run concurrently
 * under a supervisor scope, each limited to 19 seconds, and failed loads are dropped. The
 * remaining movies are merged, deduplicated and passed through filter, and more pages are reported
 * if any source has them.
 */
package tv.aldaria.foundation.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout

object AnimeLibraryRepository {
    suspend fun browse(query: NightQuery): NightPage = supervisorScope {
        val loaded = listOf(
            suspend { AniLibertyCinemaSource.browse(query) },
            suspend { AnimeVostCinemaSource.browse(query) },
        ).map { load ->
            async {
                // A failed or timed-out source is skipped; cancellation of the caller still propagates.
                try {
                    withTimeout(19_000) { load() }
                } catch (e: TimeoutCancellationException) {
                    // This rethrows if the caller itself was cancelled, so only the load's own
                    // timeout becomes null.
                    coroutineContext.ensureActive()
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
        }.awaitAll().filterNotNull()

        // Both sources failed, so an empty page with a retry message is returned.
        if (loaded.isEmpty()) return@supervisorScope NightPage(emptyList(), false, "anime_auto", "Не удалось загрузить аниме. Повторите попытку.")

        // distinctBy keeps the first occurrence, so on a duplicate id the first source's entry
        // wins.
        val raw = loaded.flatMap { it.movies }.distinctBy { it.id }
        val filtered = filter(raw, query)
        val more = loaded.any { it.hasMore }
        // One source failed; the partial-catalog notice is shown only on page 1.
        val message = if (loaded.size < 2 && query.page == 1) "Часть каталога временно недоступна." else ""

        NightPage(filtered, more, "anime_auto", message)
    }

    /**
     * A blank year or genre matches everything, and "боевик" is searched as "экшен",
     * case-insensitively, within genres. Any section besides the two named ones accepts every
     * content type.
     */
    fun filter(movies: List<CinemaMovie>, q: NightQuery): List<CinemaMovie> = movies.filter { m ->
        (q.year.isBlank() || m.year == q.year) &&
        (q.genre.isBlank() || (if (q.genre == "боевик") "экшен" else q.genre).let { g -> m.genres.contains(g, true) || g.isBlank() }) &&
        (q.section == "Фильмы" && m.contentType == "movie" || q.section == "Сериалы" && m.contentType == "tv" || q.section !in listOf("Фильмы", "Сериалы"))
    }
}
