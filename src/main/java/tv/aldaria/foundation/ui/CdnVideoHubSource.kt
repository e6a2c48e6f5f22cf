/*
 * Turns a CDNVideoHub playlist response into placeholder reference streams for a movie, then
 * expands a chosen reference into playable DASH, HLS or MP4 streams. resolve drives the flow: it
 * builds id queries, fetches the playlist through cinemaFetchIdentity, maps it with playlist,
 * picks an episode and tries up to three voice references through expand. expand fetches the
 * reference URL, turns the answer into candidates and checks each one in parallel, MP4 by a
 * one-byte request and manifests by measured, returning those that pass sorted by height.
 * References carry a private MIME type so isReference can tell them apart from real streams.
 */
package tv.aldaria.foundation.ui

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Источник CDNVideoHub: плейлист по kinopoisk/imdb id и раскрытие ссылок-заготовок в видеопотоки.
 */
object CdnVideoHubSource {
    /**
     * base is the API root and also the prefix of every reference URL built in playlist;
     * candidates rejects any reference whose URL is not under base + "video/".
     */
    private const val base = "https://plapi.cdnvideohub.com/api/v1/player/sv/"
    private const val referenceMime = "application/vnd.aldaria.cinema-reference"
    private val headers = mapOf("User-Agent" to "Mozilla/5.0")

    fun isReference(stream: CinemaStream) = stream.mime == referenceMime

    internal fun playlist(movie: CinemaMovie, json: String): CinemaMovie {
        val root = JSONObject(json)
        val provider = root.optString("titleName")
        // A blank titleName skips the identity check, so only a non-blank title that does not
        // match the movie fails.
        if (provider.isNotBlank() && !cinemaProviderTitleMatches(movie, provider))
            throw CinemaContentException("IDENTITY", "Источник вернул другой фильм")
        val items = root.optJSONArray("items")
            ?: throw CinemaUnavailableException("Источник не нашёл этот фильм")
        val counters = mutableMapOf<String, Int>()
        // At most 4,000 items are read. Entries that are not objects, or whose vkId is not all
        // digits, are dropped.
        val streams = (0 until items.length().coerceAtMost(4_000)).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("vkId")
            if (!id.matches(Regex("\\d+"))) return@mapNotNull null
            // Missing or negative season and episode become 0, so a film maps to season 0, episode
            // 0.
            val season = item.optInt("season").coerceAtLeast(0)
            val episode = item.optInt("episode").coerceAtLeast(0)
            // The label joins studio and voice type, skipping blanks and a repeat. Studio "X" with
            // type "X" gives "X"; both blank gives "Основная".
            val name = listOf(item.optString("voiceStudio"), item.optString("voiceType"))
                .filter { it.isNotBlank() }.distinct().joinToString(" · ").ifBlank { "Основная" }
            val key = "$name|$season|$episode"
            // Repeated labels within one episode are numbered: the second "X" for season 1,
            // episode 2 becomes "X · 2". This keeps translations distinct for the voice match in
            // resolve.
            val count = counters.getOrDefault(key, 0) + 1
            counters[key] = count
            // After mapping, entries with the same URL, season and episode are collapsed, and the
            // first one is kept.
            CinemaStream(
                url = base + "video/" + id,
                translation = name + if (count > 1) " · $count" else "",
                label = "Проверить качество",
                season = season,
                episode = episode,
                headers = headers,
                mime = referenceMime,
            )
        }.distinctBy { listOf(it.url, it.season, it.episode) }
        if (streams.isEmpty()) throw CinemaUnavailableException("Источник не предоставил вариантов просмотра")
        return movie.copy(sourceId = "cdnvideohub", streams = streams)
    }

    internal fun candidates(reference: CinemaStream, json: String): List<CinemaStream> {
        require(isReference(reference) && reference.url.startsWith(base + "video/")) {
            "Некорректная ссылка источника"
        }
        val sources = JSONObject(json).optJSONObject("sources")
            ?: error("Источник не предоставил видео")
        // Адаптивные потоки DASH/HLS идут первыми, затем MP4 с заявленным качеством.
        val dash = mapOf("dashUrl" to "application/dash+xml", "hlsUrl" to "application/x-mpegURL")
            .mapNotNull { (key, mime) ->
                sources.optString(key).takeIf { it.startsWith("https://") || it.startsWith("http://") }?.let {
                    // Manifest streams start with width and height 0 and an empty codec; measured
                    // fills these in later.
                    reference.copy(url = cinemaUrl(it), height = 0, mime = mime,
                        label = if (key == "dashUrl") "DASH" else "HLS", width = 0, videoCodec = "")
                }
            }
            .distinctBy { it.url }
        // These heights are declared, not measured, and probeMp4 leaves them as they are, so the
        // sort in expand uses them. Both 2K and QHD map to 1440.
        val legacy = listOf(
            Triple("mpeg4kUrl", "4K", 2160),
            Triple("mpeg2kUrl", "2K", 1440),
            Triple("mpegQhdUrl", "QHD", 1440),
            Triple("mpegFullHdUrl", "Full HD", 1080),
            Triple("mpegHighUrl", "HD", 720),
            Triple("mpegMediumUrl", "SD", 480),
            Triple("mpegLowUrl", "Низкое", 360),
            Triple("mpegLowestUrl", "Минимальное", 240),
            Triple("mpegTinyUrl", "144p", 144),
        ).mapNotNull { (key, quality, quessed) ->
            sources.optString(key).takeIf { it.startsWith("https://") || it.startsWith("http://") }?.let {
                reference.copy(url = cinemaUrl(it), mime = "video/mp4", height = quessed,
                    label = "MP4 · $quality (заявлено)", width = 0, videoCodec = "")
            }
        }.distinctBy { it.url }
        // Если указан failoverHost вида vd<номер>.okcdn.ru, адаптивные потоки с хостов
        // vkuser.net/okcdn.ru дополнительно копируются на этот хост.
        val fallbackHost = JSONObject(json).optString("failoverHost").lowercase()
        // Without a matching failoverHost, the list is deduplicated by URL with the first copy
        // kept, so DASH and HLS stay ahead of MP4.
        if (!Regex("vd\\d+\\.okcdn\\.ru").matches(fallbackHost)) return (dash + legacy).distinctBy { it.url }
        val okassets = dash.mapNotNull {
            // A URL without a parsable host gives an empty host and is skipped.
            val host = URI(it.url).host?.lowercase().orEmpty()
            if (!host.endsWith(".vkuser.net") && !host.endsWith(".okcdn.ru")) null
            else it.copy(url = it.url.replaceFirst(Regex("^https?://[^/]+"), "https://" + fallbackHost))
        }
        // The rewritten copies come after the original manifests and before MP4.
        return (dash + okassets + legacy).distinctBy { it.url }
    }

    // Проверяет MP4 запросом первого байта (Range) и отсеивает текстовые ответы вместо видео.
    private suspend fun probeMp4(stream: CinemaStream): CinemaStream = withContext(Dispatchers.IO) {
        val connection = (URL(stream.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6_000; readTimeout = 6_000; instanceFollowRedirects = true
            // Asking for bytes 0-0 keeps the probe small; a 206 partial answer passes because only
            // statuses outside 200..299 fail.
            requestMethod = "GET"; setRequestProperty("Range", "bytes=0-0")
            // Stream headers are set after Range, so a Range header among them would replace it.
            for ((key, value) in stream.headers) setRequestProperty(key, value)
        }
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw CinemaHttpException(status)
            // Parameters are cut off, so "text/html; charset=utf-8" becomes "text/html". A missing
            // content type gives an empty string and passes.
            val mime = connection.contentType.orEmpty().substringBefore(';').lowercase()
            if (mime in setOf("text/html", "application/json", "text/plain"))
                throw CinemaContentException("NON_VIDEO", "Источник вместо видео вернул страницу")
            // The stream is returned unchanged, so its declared height stays.
            stream
        } finally { connection.disconnect() }
    }

    // Проверяет, что ответ является манифестом DASH/HLS, и берёт из него разрешение и кодек.
    internal fun measured(stream: CinemaStream, body: String): CinemaStream {
        // A leading BOM and whitespace are removed so the format check sees the first real
        // character.
        val text = body.trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        // A DASH body only has to contain "<MPD" somewhere, while an HLS body must start with
        // "#EXTM3U".
        if (if (stream.mime.contains("dash")) "<MPD" !in text else !text.startsWith("#EXTM3U"))
            throw CinemaContentException("NON_VIDEO", "Источник вернул страницу вместо видео")
        // Both dimensions must be positive; any other result rejects the manifest.
        val resolution = CollapsCinemaSource.dimensions(text, stream.mime)
        if (resolution.first <= 0 || resolution.second <= 0)
            throw IllegalArgumentException("Источник не сообщил разрешение видео")
        return stream.copy(
            width = resolution.first, height = resolution.second,
            videoCodec = CollapsCinemaSource.videoCodec(text),
        )
    }

    suspend fun expand(reference: CinemaStream): List<CinemaStream> = coroutineScope {
        val sources = cinemaFetchFresh(reference.url, headers, 6_000)
        val found = candidates(reference, sources)
        require(found.isNotEmpty()) { "Источник не отдал адаптивные видеопотоки" }
        // Failures come from concurrent tasks, so they are gathered in a thread-safe queue.
        val errors = ConcurrentLinkedQueue<Exception>()
        val playable = found.map { stream ->
            async {
                // Cancellation is rethrown so that scope cancellation is not swallowed. Any other
                // failure is recorded, and that candidate yields null.
                try {
                    if (stream.mime == "video/mp4") probeMp4(stream)
                    else measured(stream, CinemaRepository.fetch(
                        stream.url, stream.headers, 6_000))
                } catch (error: CancellationException) { throw error }
                catch (error: Exception) { errors.add(error); null }
            }
        }.awaitAll().filterNotNull()
        // This is thrown only when every candidate failed. The first error becomes the cause and
        // the others are attached as suppressed.
        if (playable.isEmpty()) throw CinemaResolutionException(
            errors.map(::cinemaFailureLabel), errors.firstOrNull()).apply {
                errors.drop(1).forEach { addSuppressed(it) }
            }
        // Manifest heights are measured, while MP4 heights are the declared values from
        // candidates.
        playable.sortedByDescending { it.height }
    }

    // Ищет фильм по kinopoisk/imdb id и раскрывает первый удавшийся из трёх вариантов
    // озвучки выбранной серии, начиная с запрошенной озвучки.
    suspend fun resolve(
        movie: CinemaMovie, voice: String = "", season: Int = 0, episode: Int = 0,
    ): CinemaMovie = withTimeout(20_000) {
        // Only well-formed ids are queried: a kinopoisk id of digits, and an imdb id of "tt"
        // followed by 6 to 12 digits.
        val query = buildList {
            if (movie.kinopoiskId.matches(Regex("\\d+"))) add("aggr=kp&id=" + movie.kinopoiskId)
            if (movie.imdbId.matches(Regex("tt\\d{6,12}"))) add("aggr=imdb&id=" + movie.imdbId)
        }
        val json = cinemaFetchIdentity(query) { cinemaFetchFresh(
            "https://plapi.cdnvideohub.com/api/v1/player/sv/playlist?pub=12&" + it, headers, 6_000) }
        val mappedMovie = playlist(movie, json)
        // If the requested episode is missing, the first playlist entry is used; playlist
        // guarantees the list is not empty.
        val selected = mappedMovie.streams.firstOrNull { it.season == season && it.episode == episode }
            ?: mappedMovie.streams.first()
        // Up to three references for that episode are taken, with an exact voice match first. The
        // sort is stable, so the rest keep playlist order.
        val candidates = mappedMovie.streams.filter { it.season == selected.season && it.episode == selected.episode }
            .sortedBy { if (it.translation == voice) 0 else 1 }.take(3)
        var lastError: Exception? = null
        for (reference in candidates) {
            try {
                val expanded = expand(reference)
                // Only the tried reference is replaced, in place, by its expanded streams; other
                // references stay placeholders.
                val streams = mappedMovie.streams.flatMap { if (it == reference) expanded else listOf(it) }
                return@withTimeout mappedMovie.copy(streams = streams)
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) { lastError = error }
        }
        // When every tried reference fails, the error from the last one is rethrown. The 20-second
        // timeout covers the whole search, including all expansions.
        throw lastError ?: error("Источник не предоставил доступных видеопотоков")
    }
}
