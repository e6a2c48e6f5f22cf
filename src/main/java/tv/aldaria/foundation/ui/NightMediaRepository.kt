/*
 * Serves catalog pages for the Night screen from an anime library, a custom source, or the tmdb
 * and cinemeta JSON catalogs. For JSON catalogs, browse tries each configured source in order. It
 * answers from a SharedPreferences cache when the cached page is fresh, and otherwise fetches
 * every content type in parallel and merges the results. Complete fetches are written back to a
 * pruned cache, failures become pages carrying message() text, and cancellation is rethrown rather
 * than turned into a page.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

object NightMediaRepository {
    /**
     * Maximum cache age in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, one week.
     */
    private const val stable = 7 * 24 * 60 * 60 * 1000L

    /**
     * Thrown when every type of a source fails, so the outer catch records it and moves on to the
     * next source.
     */
    class CatalogFailure(message: String) : IOException(message)

    /**
     * force skips the 20-minute fresh-cache shortcut, but a cached page can still serve as the
     * fallback.
     */
    suspend fun browse(c: Context, q: NightQuery, backend: String = "auto", force: Boolean = false): NightPage = withContext(Dispatchers.IO) {
        val jsonSources = CinemaStore(c).sources().filter { it.enabled }
        if (backend == "anime_auto" || backend == "aniliberty") {
            val page = AnimeLibraryRepository.browse(q)
            return@withContext page.copy(movies = page.movies.filter { CinemaStore(c).allowed(it) })
        }
        if (backend.startsWith("custom:")) {
            // Only an enabled source of type m3u, json or msx matches a custom backend.
            val source = jsonSources.firstOrNull { it.id == backend.removePrefix("custom:") && it.type in listOf("m3u", "json", "msx") } ?: return@withContext NightPage(emptyList(), false, backend, "Медиатека выключена или удалена.")
            return@withContext try {
                // The query page is one-based while this call takes a zero-based index.
                val loaded = CinemaRepository.browse(source, q.query, q.page - 1)
                NightPage(NightCatalogCore.filter(loaded.movies, q).filter { CinemaStore(c).allowed(it) }, loaded.hasMore, backend, loaded.warning.orEmpty())
            } catch (error: Exception) { if (error is CancellationException) throw error
                NightPage(emptyList(), false, backend, message(error)) }
        }
        /**
         * In auto mode, cinemeta is tried only if tmdb yields nothing usable.
         */
        val order = if (backend == "auto") listOf("tmdb", "cinemeta") else listOf(backend)
        /**
         * The anime section keeps only tmdb.
         */
        val configured = order.filter { key -> jsonSources.any { it.type == if (key == "tmdb") "night_tmdb" else "night_cinemeta" } && !(q.section == "Аниме" && key != "tmdb") }
        if (configured.isEmpty()) return@withContext NightPage(emptyList(), false, backend, "Каталог отключён. Выберите источник в настройках.")
        val prefs = c.getSharedPreferences("a4_night_json_pages_118", 0)
        var lastError: Throwable? = null
        // First usable cached page, shown when every source fails to refresh.
        var fallback: NightPage? = null
        configured.forEach { id ->
            val key = hash(listOf(id, q.section, q.query, q.page, q.genre, q.year, NightCatalogCore.types(q).joinToString(",")).joinToString("|"))
            // Each combination of source, section, query, page, genre, year and types gets its own
            // hashed entry.
            val old = runCatching { JSONObject(prefs.getString(key, "{}").orEmpty()) }.getOrDefault(JSONObject())
            // A missing "at" reads as 0, so the age becomes far larger than stable and the entry
            // counts as absent.
            val oldTime = System.currentTimeMillis() - old.optLong("at")
            val array = old.optJSONArray("movies")
            val cachedMovies = if (oldTime in 0..stable && array != null) {
                (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let { json -> runCatching { movieFromJson(json) }.getOrNull() } }
            } else emptyList()
            if (cachedMovies.isNotEmpty()) {
                val cached = NightPage(cachedMovies, old.optBoolean("more"), id)
                // A page cached 20 minutes ago or less returns without network access; the first
                // source's cached page becomes the fallback.
                if (!force && oldTime <= 20 * 60 * 1000L) return@withContext cached
                fallback = fallback ?: cached
            }
            try {
                // Errors become message-bearing pages, so one failed type does not discard the
                // others.
                val fetched = supervisorScope {
                    NightCatalogCore.types(q).map { type ->
                        async {
                            try {
                                withTimeout(18_000) { NightCatalogCore.parse(NightJsonHttp.get(NightCatalogCore.url(q, id, type)), id, type) }
                            } catch (error: TimeoutCancellationException) {
                                // A timeout is also a cancellation; this rethrows if the caller
                                // was cancelled and otherwise treats it as one failed type.
                                currentCoroutineContext().ensureActive()
                                NightPage(emptyList(), false, id, message(error))
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                NightPage(emptyList(), false, id, message(error))
                            }
                        }
                    }.awaitAll()
                }
                currentCoroutineContext().ensureActive()
                val messages = fetched.map { it.message }.filter { !it.isBlank() }
                // Every type failed: treat the whole source as failed.
                if (!fetched.any { it.message.isBlank() }) throw CatalogFailure(messages.joinToString(" · "))
                val movies = NightCatalogCore.filter(fetched.flatMap { it.movies }.distinctBy { it.id }, q).filter { CinemaStore(c).allowed(it) }
                val notices = if (id == "cinemeta" && backend == "auto") listOf("Основной каталог недоступен. Показан резервный каталог на английском.") else emptyList()
                val page = NightPage(movies, fetched.any { it.hasMore }, id, (messages + notices).joinToString(" · "))
                // Pages with any type warning or no movies are never cached.
                if (messages.isEmpty() && movies.isNotEmpty()) {
                    // Removing every key except the current one and the 31 newest leaves at most
                    // 32 entries.
                    val editor = prefs.edit()
                    // Keep only the 31 most recently stored pages besides the current one.
                    prefs.all.keys.filterNot { it == key }
                        .sortedBy { runCatching { JSONObject(prefs.getString(it, "{}").orEmpty()).optLong("at") }.getOrDefault(0L) }
                        .dropLast(31).forEach(editor::remove)
                    // Genres are blanked, so cached cards come back without them.
                    val cacheArray = JSONArray().also { arr -> movies.forEach { arr.put(movieJson(it.copy(genres = ""))) } }
                    editor.putString(key, JSONObject().put("at", System.currentTimeMillis()).put("more", page.hasMore).put("movies", cacheArray).toString()).apply()
                }
                return@withContext page
            } catch (error: TimeoutCancellationException) {
                currentCoroutineContext().ensureActive()
                lastError = error
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                lastError = error
                AppDiagnostics.event("Ночь · JSON-каталог · ${id} · ${error.javaClass.simpleName}")
            }
        }
        fallback?.copy(message = "Не удалось обновить каталог. Показаны сохранённые карточки.")
            ?: NightPage(emptyList(), false, backend, message(lastError ?: IOException()))
    }

    /**
     * URLs rejected by NightJsonHttp.allowed return the movie unchanged; the tmdb ru-RU prefix
     * selects tmdb parsing.
     */
    suspend fun details(movie: CinemaMovie): CinemaMovie = if (!NightJsonHttp.allowed(movie.pageUrl)) movie else NightCatalogCore.details(
        NightJsonHttp.get(movie.pageUrl), movie, if (movie.pageUrl.startsWith("https://tmdb.elfhosted.com/ru-RU/")) "tmdb" else "cinemeta")

    /**
     * Masking with 255 makes byte -1 print as "ff"; the digest yields 64 hex characters.
     */
    fun hash(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 255) }
    /**
     * For CatalogFailure only the first prefix is stripped and then re-added, so joined messages
     * from inner types keep their own prefixes.
     */
    fun message(e: Throwable): String = "Не удалось загрузить каталог: " + when (e) {
        is CinemaHttpException -> "HTTP ${e.status}"; is UnknownHostException -> "адрес сервиса не найден"
        is SocketTimeoutException, is TimeoutCancellationException -> "истекло время ожидания"
        is CinemaContentException -> "ответ сервиса не распознан"; is CatalogFailure -> (e.message ?: "").removePrefix("Не удалось загрузить каталог: "); else -> "ошибка соединения"
    }
}
