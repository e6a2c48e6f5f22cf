/*
 * Fetches catalog pages through an injected suspend browse function and publishes them as
 * NightMediaState in a MutableStateFlow. Every load first calls stop, which cancels the running
 * job and bumps a generation counter; the launched coroutine captures that counter as a token and
 * writes state only while it still matches, so stale results are dropped. A plain load replaces
 * the list, and next appends the following page, removing duplicate ids. If a page brings only
 * movies already shown, up to three further pages are fetched automatically.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class NightMediaSession(
    private val c: Context,
    private val scope: CoroutineScope,
    private val browse: suspend (
        Context,
        NightQuery,
        String,
        Boolean,
    ) -> NightPage = NightMediaRepository::browse,
) {
    private var job: Job? = null
    /**
     * Bumped by stop; launched loads compare their captured token against it after each
     * suspension.
     */
    private var generation: Int = 0
    /**
     * Remembered so next can request the following page with the same query.
     */
    private var request: NightQuery = NightQuery()
    private var source: String = "auto"
    val state: MutableStateFlow<NightMediaState> =
        MutableStateFlow(NightMediaState())

    fun stop() {
        generation += 1
        job?.cancel()
        job = null
    }

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    fun load(
        q: NightQuery,
        backend: String = "auto",
        append: Boolean = false,
        force: Boolean = false,
        local: List<CinemaMovie>? = null,
    ) {
        // Must run before the token is read, so the token belongs to this call and the previous
        // job can no longer publish.
        stop()
        val token: Int = generation
        request = q
        source = backend
        // Appending or forcing keeps the current movies visible while loading; otherwise the list
        // starts empty.
        val old: NightMediaState =
            if (append || force) {
                state.value
            } else {
                NightMediaState()
            }
        state.value =
            old.copy(
                loading = local == null,
                message = "",
            )
        // A supplied local list replaces state outright, with loading false, and no browse call is
        // made.
        if (local != null) {
            state.value = NightMediaState(movies = local)
            return
        }
        job =
            scope.launch {
                try {
                    var target: NightQuery = q
                    var page: NightPage =
                        browse(c, target, backend, force)
                    // Without append this set is empty, but an empty page still passes the all
                    // check below, so empty pages are skipped too.
                    val seen: Set<String> =
                        if (append) {
                            old.movies.map { item ->
                                item.id
                            }.toHashSet()
                        } else {
                            emptySet()
                        }
                    // Skip ahead (at most 3 pages) while a page brings nothing new
                    var skipped = 0
                    while (
                        page.hasMore &&
                        page.message.isBlank() &&
                        target.page < 500 &&
                        skipped < 3 &&
                        page.movies.all { item -> item.id in seen }
                    ) {
                        ensureActive()
                        // The generation check also covers a stop that happened while browse was
                        // suspended.
                        if (token != generation) return@launch
                        target = target.copy(page = target.page + 1)
                        // Follow-up pages use the backend the previous page reported rather than
                        // the caller's choice.
                        page = browse(c, target, page.backend, force)
                        skipped++
                    }
                    ensureActive()
                    if (token != generation) return@launch
                    val list: List<CinemaMovie> =
                        if (append) {
                            (old.movies + page.movies).distinctBy { item ->
                                item.id
                            }
                        } else {
                            page.movies
                        }
                    state.value =
                        NightMediaState(
                            movies =
                                if (list.isEmpty() && page.message.isNotBlank()) {
                                    old.movies
                                } else {
                                    list
                                },
                            hasMore = page.hasMore && target.page < 500,
                            nextPage = target.page + 1,
                            backend = page.backend,
                            message = page.message,
                            addedCount =
                                if (append) {
                                    (list.size - old.movies.size).coerceAtLeast(0)
                                } else {
                                    page.movies.size
                                },
                        )
                } catch (e: CancellationException) {
                    // Rethrown so cancellation from stop is not reported as a load failure.
                    throw e
                } catch (e: Exception) {
                    // Only the current request may show the error; the old movies stay.
                    if (token == generation) {
                        state.value =
                            old.copy(
                                loading = false,
                                message = "Каталог не загрузился. Повторите попытку.",
                                hasMore = false,
                                addedCount = 0,
                            )
                    }
                }
            }
    }

    fun next() {
        val old: NightMediaState = state.value
        // Ignored while loading, so taps cannot start overlapping appends.
        if (!old.loading && old.hasMore) {
            load(
                q = request.copy(page = old.nextPage),
                backend = old.backend,
                append = true,
            )
        }
    }
}
