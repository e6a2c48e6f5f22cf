/*
 * Loads movie catalogs from several kinds of sources and turns a chosen movie into playable
 * streams. fetch is the shared HTTP path: it follows redirects itself, limits the body size and
 * decodes it with the response charset. browse picks a branch by source type. Playlist-style
 * sources (m3u, msx, json) are downloaded or read from a file, converted by parse and kept in a
 * small LRU cache keyed by source id, then filtered and paged locally. The archive, aniliberty and
 * night sources are paged remotely, and resolve reuses the same cache when a listed movie arrived
 * without a stream URL.
 */
package tv.aldaria.foundation.ui

import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object CinemaRepository {
    /**
     * Holds at most four parsed catalogs; browse and resolve both fill it, and clear empties it so
     * the next call reloads from the source.
     */
    private val cache = LruCache<String, List<CinemaMovie>>(4)

    fun clear() = cache.evictAll()

    private fun urlEncode(s: String) =
        URLEncoder.encode(s, "UTF-8")

    suspend fun fetch(url: String, headers: Map<String, String> = emptyMap(), timeoutMs: Int = 15000): String = withContext(Dispatchers.IO) {
        // Checks cancellation before opening any connection, so a cancelled caller does no network
        // work.
        currentCoroutineContext().ensureActive()
        // Redirects are followed manually, at most 6 hops.
        var next = cinemaUrl(url); repeat(6) {
            val c = URL(next).openConnection() as HttpURLConnection
            // The connect timeout never exceeds 10 seconds even if timeoutMs is larger; automatic
            // redirects are off so each Location can be resolved against the current URL by
            // cinemaUrl.
            c.connectTimeout = minOf(10000, timeoutMs); c.readTimeout = timeoutMs; c.instanceFollowRedirects = false
            c.setRequestProperty("User-Agent", "CinemaClient/44 Android")
            c.setRequestProperty("Accept-Encoding", "identity")
            // Caller headers are applied last, so they replace the defaults above when the names
            // match.
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            try {
                val code = c.responseCode
                // A redirect updates next relative to the current address, and return@repeat only
                // ends this iteration; the finally block still disconnects before the next hop.
                if (code in listOf(301, 302, 303, 307, 308)) {
                    next = cinemaUrl(
                        c.getHeaderField("Location") ?: error("Нет адреса перенаправления"),
                        next
                    ); return@repeat
                }
                // Any other non-2xx status becomes CinemaHttpException with a hint read from the
                // error body; if reading that body fails, the hint is empty rather than hiding the
                // status.
                if (code !in 200..299) throw CinemaHttpException(code,
                    runCatching { c.errorStream?.use { cinemaReadHttpErrorHint(it) } }.getOrNull()
                        .orEmpty())
                // The body is read through readLimited with an 8 MiB limit.
                val bytes = c.inputStream.use { readLimited(it, 8 * 1024 * 1024) }
                currentCoroutineContext().ensureActive()
                // The charset comes from Content-Type: "text/plain; charset=windows-1251" yields
                // windows-1251. With no charset parameter the default is UTF-8, and a name that
                // Charset.forName rejects also falls back to UTF-8.
                val charset = c.contentType.orEmpty()
                    .substringAfter("charset=", "UTF-8").substringBefore(';').trim()
                return@withContext decodePlaylistBytes(
                    bytes,
                    runCatching { Charset.forName(charset) }.getOrDefault(Charsets.UTF_8)
                )
            } finally {
                c.disconnect()
            }
        }; error("Слишком много перенаправлений")
    }

    suspend fun browse(source: CinemaSource, query: String, page: Int): CinemaPage = withContext(Dispatchers.IO) {
        when (source.type) {
            "m3u", "msx", "json" -> {
                // The catalog is loaded once per source id and then served from the cache; file:
                // URLs are read from disk instead of fetched.
                val movies = cache.get(source.id)
                    ?: parse(source, if (source.url.startsWith("file:")) File(URI(source.url)).readText() else fetch(source.url)).also { cache.put(source.id, it) }
                // A blank query keeps everything; otherwise the query must appear, ignoring case,
                // in the title, actors and genres joined with spaces.
                val filtered = movies.filter { query.isBlank() || "${it.title} ${it.actors} ${it.genres}".contains(query, ignoreCase = true) }
                // Pages hold 40 items and page is zero-based: with 95 matches, page 1 returns
                // items 40 to 79 with hasMore true (80 < 95), and page 2 returns the last 15 with
                // hasMore false.
                CinemaPage(filtered.drop(page * 40).take(40), (page + 1) * 40 < filtered.size)
            }
            "archive" -> {
                // Characters other than letters, digits and spaces become spaces, so the query
                // cannot change the structure of the search expression built below.
                val clean = query.replace(Regex("[^\\p{L}\\p{N} ]"), " ").trim()
                val advanced = "mediatype:movies AND (collection:feature_films OR collection:animation)" +
                    if (clean.isBlank()) "" else " AND title:($clean)"
                // The search API counts pages from 1, hence page + 1; rows matches the local page
                // size of 40.
                val url = "https://archive.org/advancedsearch.php?q=${urlEncode(advanced)}&fl[]=identifier&fl[]=title&fl[]=description&fl[]=year&rows=40&page=${page + 1}&output=json"
                val json = JSONObject(fetch(url)).getJSONObject("response"); val arr = json.getJSONArray("docs")
                val items = (0 until arr.length()).map { val o = arr.getJSONObject(it); val id = o.getString("identifier")
                    // HTML tags in descriptions are replaced by spaces; the identifier is the
                    // title fallback and, encoded, forms the poster and page URLs.
                    CinemaMovie("archive:$id", source.id, o.optString("title", id), o.optString("description").replace(Regex("<[^>]+>"), " "), "https://archive.org/services/img/${urlEncode(id)}", o.optString("year"), pageUrl = "https://archive.org/details/${urlEncode(id)}", remoteId = id) }
                // There are more results while numFound exceeds the items covered so far; for
                // example, numFound 100 on page 1 gives 100 > 80.
                CinemaPage(items, json.optInt("numFound") > (page + 1) * 40)
            }
            "aniliberty" -> AniLibertyCinemaSource.browse(NightQuery("Аниме", query, page + 1)).let {
                // Blank messages are dropped to null.
                CinemaPage(it.movies, it.hasMore, it.message?.takeIf(String::isNotBlank))
            }
            "night_cinemeta", "night_tmdb" -> {
                // Both night types go through NightCatalogCore; only the provider name differs,
                // and page is again shifted to one-based.
                val provider = if (source.type == "night_tmdb") "tmdb" else "cinemeta"
                val url = NightCatalogCore.url(NightQuery(query = query, page = page + 1), provider, "movie")
                NightCatalogCore.parse(NightJsonHttp.get(url), provider, "movie")
                    .run { CinemaPage(movies, hasMore, message?.takeIf(String::isNotBlank)) }
            }
            else -> error("Неподдерживаемый тип источника")
        }
    }

    /**
     * Delegates provider selection to cinemaResolveProviders and hands it a resolver that calls
     * resolve for each candidate source with the same voice, season and episode.
     */
    suspend fun resolveAuto(
        sources: List<CinemaSource>,
        movie: CinemaMovie,
        voice: String = "",
        season: Int = 0,
        episode: Int = 0,
        preferUhd: Boolean = false
    ): CinemaMovie = cinemaResolveProviders(sources, movie) { resolve(it, movie, voice, season, episode) }

    suspend fun resolve(
        source: CinemaSource,
        m: CinemaMovie,
        voice: String = "",
        season: Int = 0,
        episode: Int = 0
    ): CinemaMovie = withContext(Dispatchers.IO) {
        when (source.type) {
            "archive" -> {
                // Reads the item's metadata and keeps only .mp4, .mkv and .webm files, matched
                // without regard to case.
                val item = JSONObject(fetch("https://archive.org/metadata/${urlEncode(m.remoteId)}"))
                val files = item.optJSONArray("files") ?: error("Список видео отсутствует")
                val streams = (0 until files.length()).mapNotNull {
                    val f = files.getJSONObject(it); val name = f.optString("name")
                    if (name.endsWith(".mp4", true) || name.endsWith(".mkv", true) || name.endsWith(".webm", true))
                        // Each path segment is encoded separately so slashes survive, and the +
                        // that form encoding produces becomes %20: "Part 1/a b.mp4" becomes
                        // Part%201/a%20b.mp4.
                        CinemaStream(
                            "https://archive.org/download/${urlEncode(m.remoteId)}/${name.split("/").joinToString("/") { p -> urlEncode(p).replace("+", "%20") }}",
                            f.optInt("height"),
                            width = f.optInt("width"),
                            label = name
                        ) else null
                }
                // An item with no matching files fails instead of returning a movie without
                // streams.
                if (streams.isEmpty()) throw IllegalArgumentException("Доступных видеофайлов нет")
                m.copy(streams = streams)
            }
            "aniliberty" -> AniLibertyCinemaSource.resolve(m)
            "collaps" -> CollapsCinemaSource.resolve(m, season, episode)
            "cdnvideohub" -> CdnVideoHubSource.resolve(m, voice, season, episode)
            "animevost" -> AnimeVostCinemaSource.resolve(m)
            else -> {
                // A playlist movie without a usable URL is looked up again by id in the cached or
                // reloaded catalog; if it is no longer listed, CinemaUnavailableException is
                // thrown.
                val resolved = if (source.type in listOf("m3u", "json", "msx") && m.streams.none { it.url.isNotBlank() }) {
                    val movies = cache.get(source.id)
                        ?: parse(
                            source,
                            if (source.url.startsWith("file:")) File(URI(source.url)).readText() else fetch(source.url)
                        ).also { cache.put(source.id, it) }
                    movies.firstOrNull { it.id == m.id }
                        ?: throw CinemaUnavailableException("Фильм больше не предоставляется медиатекой")
                } else m
                // Every path through this branch must end with at least one non-blank stream URL,
                // otherwise IllegalArgumentException is thrown.
                if (resolved.streams.any { it.url.isNotBlank() }) resolved else throw IllegalArgumentException("Источник не предоставил видео")
            }
        }
    }

    /**
     * Item ids are built by stableKey from the source id plus the stream URL (m3u, msx) or the
     * entry's id or title (json); resolve matches movies by these ids after a reload.
     */
    fun parse(s: CinemaSource, text: String): List<CinemaMovie> = when (s.type) {
        "m3u" -> M3uReader.parse(text, s.url).channels.take(20_000).map { ch ->
            CinemaMovie(stableKey("${s.id}|${ch.url}"), s.id, ch.name, poster = ch.logo, genres = ch.group,
                streams = listOf(CinemaStream(cinemaUrl(ch.url, s.url), cinemaHeight("${ch.name} ${ch.group}"), headers = ch.headers)))
        }
        "msx" -> {
            val a = JSONObject(text).optJSONArray("items") ?: JSONArray()
            (0 until a.length()).mapNotNull { index ->
                val item = a.getJSONObject(index)
                val action = item.optString("action")
                // Only actions starting with video:http, in any case, become movies; the prefix is
                // cut off and the rest is resolved against the playlist URL.
                if (!action.startsWith("video:http", true)) return@mapNotNull null
                val url = cinemaUrl(action.substring("video:".length), s.url)
                // Untitled items get a one-based default title, so the first item is numbered 1.
                val title = item.optString("title", "Видео ${index + 1}")
                CinemaMovie(
                    stableKey("${s.id}|$url"), s.id, title,
                    description = item.optString("description"),
                    poster = item.optString("image").takeIf(String::isNotBlank)
                        ?.let { cinemaUrl(it, s.url) }.orEmpty(),
                    streams = listOf(CinemaStream(url, cinemaHeight(title)))
                )
            }
        }
        else -> {
            // Accepts either a bare JSON array or an object whose movies field holds the array;
            // more than 20,000 entries are rejected, whereas m3u input is silently cut at 20,000.
            val source = if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text).getJSONArray("movies")
            if (source.length() > 20_000) throw IllegalArgumentException("Каталог слишком большой")
            (0 until source.length()).map { i -> val o = source.getJSONObject(i); val sa = o.optJSONArray("streams") ?: JSONArray()
                val streams = (0 until sa.length()).map { j -> val st = sa.getJSONObject(j)
                    val headers = st.optJSONObject("headers")
                    // An explicit height wins; otherwise it is derived from the quality text by
                    // cinemaHeight. Stream headers become a map of string values.
                    CinemaStream(
                        cinemaUrl(st.getString("url"), s.url),
                        st.optInt("height", cinemaHeight(st.optString("quality"))),
                        st.optString("translation", "Основная"),
                        st.optString("label"),
                        st.optInt("season"),
                        st.optInt("episode"),
                        headers?.keys()?.asSequence()?.associateWith(headers::getString) ?: emptyMap(),
                        st.optString("mime"),
                        subtitles = cinemaSubtitles(st.optJSONArray("subtitles")),
                        width = st.optInt("width"),
                        videoCodec = st.optString("videoCodec")
                    ) }
                // Genres and actors may be arrays, joined with ", ", or plain strings. Rating is
                // clamped to 0..10, and non-finite values become 0. Without type or contentType,
                // an entry is tagged tv if any stream has an episode number above 0.
                CinemaMovie(stableKey("${s.id}|${o.optString("id", o.getString("title"))}"), s.id, o.getString("title"), o.optString("description"), o.optString("poster").takeIf(String::isNotBlank)?.let { cinemaUrl(it, s.url) }.orEmpty(),
                    o.optString("year"), o.optJSONArray("genres")?.let { a -> (0 until a.length()).joinToString(", ") { a.optString(it) } } ?: o.optString("genres"),
                    o.optJSONArray("actors")?.let { a -> (0 until a.length()).joinToString(", ") { a.optString(it) } } ?: o.optString("actors"),
                    streams = streams, rating = o.optDouble("rating", 0.0).takeIf { it.isFinite() }?.coerceIn(0.0, 10.0) ?: 0.0,
                    contentType = o.optString("type", o.optString("contentType", if (streams.any { it.episode > 0 }) "tv" else "movie")))
            }
        }
    }
}
