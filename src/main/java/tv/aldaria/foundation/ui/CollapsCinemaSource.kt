/*
 * Turns a movie into playable streams by trying a fixed list of mirror hosts in order. resolve
 * fetches each host's embed page by the movie's ids, and parse checks the page title, honours a
 * blocked flag and builds CinemaStream entries from the player script's playlist or single source.
 * resolve then downloads up to three manifests of the chosen episode in parallel and records each
 * one's largest resolution and codec. The first host that gives at least one valid manifest wins;
 * if none does, the failures from every host are gathered into one exception.
 */
package tv.aldaria.foundation.ui

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

object CollapsCinemaSource {
    /**
     * Mirrors are tried in list order, and a later one is contacted only if every earlier one
     * failed.
     */
    private val hosts = listOf("https://api.nextembed.ws", "https://api.kinogram.best", "https://api.ortified.ws")
    private const val agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/153.0.0.0 Safari/537.36"

    /**
     * The same map is attached to every stream, so later manifest requests carry the Origin and
     * Referer of the host that served the embed page.
     */
    internal fun headers(host: String) = mapOf("User-Agent" to agent, "Origin" to host, "Referer" to "$host/")

    // Вырезает JSON-объект или массив, записанный в скрипте после "key:".
    private fun value(script: String, key: String): String? {
        // Only the first match counts, and the word boundary stops a longer word such as
        // "myplaylist:" from matching.
        val match = Regex("""\b${Regex.escape(key)}\s*:\s*""").find(script) ?: return null
        val start = match.range.last + 1
        val opening = script.getOrNull(start) ?: return null
        // A string, number or missing value after the colon yields null, so callers treat it like
        // an absent key.
        if (opening != '{' && opening != '[') return null
        // Holds the still-open brackets, so a closer must match the most recent opener.
        val stack = mutableListOf<Char>()
        var quote: Char? = null
        var escaped = false
        for (index in start until script.length) {
            val char = script[index]
            // Inside quotes, brackets are ignored and a backslash skips the next character, so an
            // escaped quote does not end the string.
            if (quote != null) {
                if (escaped) escaped = false
                else if (char == '\\') escaped = true
                else if (char == quote) quote = null
                continue
            }
            if (char == '"' || char == '\'') quote = char else if (char == '[' || char == '{') stack += char
            else if (char == ']' || char == '}') {
                val expected = if (char == '}') '{' else '['
                // A mismatched closer such as in "{]" returns null rather than a partial slice.
                if (stack.isEmpty() || stack.last() != expected) return null
                stack.removeAt(stack.lastIndex)
                // Ends when the outermost bracket closes: for "playlist: {a:[1]}, x" the result is
                // "{a:[1]}".
                if (stack.isEmpty()) return script.substring(start, index + 1)
            }
        }
        // An unterminated literal returns null.
        return null
    }

    internal fun parse(movie: CinemaMovie, html: String, host: String): CinemaMovie {
        // Unavailable and content errors pass through unchanged; anything else, including the
        // error() and require failures in parseLiteral and JSON errors, becomes PLAYER_FORMAT.
        return try { parseLiteral(movie, html, host) } catch (error: CinemaUnavailableException) { throw error } catch (error: CinemaContentException) { throw error } catch (error: Exception) { throw CinemaContentException("PLAYER_FORMAT", "Не удалось прочитать данные плеера", error) }
    }

    private fun parseLiteral(movie: CinemaMovie, html: String, host: String): CinemaMovie {
        val providerTitle = Regex("""<title[^>]*>(.*?)</title>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(html)?.groupValues?.get(1).orEmpty()
        // A missing or blank title skips the identity check instead of failing it.
        if (providerTitle.isNotBlank() && !cinemaProviderTitleMatches(movie, providerTitle))
            throw CinemaContentException("IDENTITY", "Источник вернул другой фильм")
        // Only the first script tag marked data-name mk is read; without it error() throws and
        // parse wraps it.
        val script = Regex("""<script\b[^>]*data-name=["']mk["'][^>]*>(.*?)</script>""", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.get(1) ?: error("Источник изменил формат плеера")
        // Флаг blocked учитывается только в части скрипта до плейлиста и источника.
        val licensedBlock = script.substringBefore("playlist:").substringBefore("source:")
        if (Regex("""\bblocked\s*:\s*true""").containsMatchIn(licensedBlock)) throw CinemaUnavailableException("Источник ограничил просмотр этого фильма")
        val streams = mutableListOf<CinemaStream>()
        // The let block ends in a loop and returns Unit, so source is read only when no playlist
        // literal is found.
        value(script, "playlist")?.let { raw ->
            val seasons = JSONObject(raw).optJSONArray("seasons") ?: error("Источник не передал сезоны")
            for (seasonIndex in 0 until seasons.length()) {
                val season = seasons.getJSONObject(seasonIndex)
                // Blocked seasons and episodes are skipped quietly, unlike the page-wide flag that
                // rejects the whole movie.
                if (season.optBoolean("blocked")) continue
                val episodes = season.optJSONArray("episodes") ?: continue
                for (episodeIndex in 0 until episodes.length()) {
                    val episode = episodes.getJSONObject(episodeIndex)
                    if (episode.optBoolean("blocked")) continue
                    // Missing numbers fall back to the 1-based position, so an unnumbered second
                    // episode becomes episode 2.
                    parseLiteralStreams(streams, host, episode, season.optInt("season", seasonIndex + 1), episode.optInt("episode", episodeIndex + 1), episode.optString("title"))
                }
            }
        } ?: value(script, "source")?.let { parseLiteralStreams(streams, host, JSONObject(it), 0, 0, "") }
        // An empty result becomes PLAYER_FORMAT through parse, which also guarantees resolve a
        // non-empty stream list.
        require(streams.isNotEmpty()) { "Источник не предоставил поток для просмотра" }
        // When URLs repeat, the first stream is kept.
        return movie.copy(sourceId = "collaps", streams = streams.distinctBy(CinemaStream::url))
    }

    private fun parseLiteralStreams(streams: MutableList<CinemaStream>, host: String, obj: JSONObject, season: Int, episode: Int, episodeTitle: String) {
        // Audio names keep their array order; entries that are not strings become empty strings.
        val audios = obj.optJSONObject("audio")?.optJSONArray("names")?.let { names -> List(names.length(), names::optString) }.orEmpty()
        val subtitles = obj.optJSONArray("cc")?.let { list ->
            (0 until list.length()).mapNotNull { index ->
                val item = list.optJSONObject(index) ?: return@mapNotNull null
                val url = item.optString("url")
                // Entries without an absolute http or https URL are dropped, and every kept
                // subtitle is labelled text/vtt.
                if (!url.startsWith("https://") && !url.startsWith("http://")) return@mapNotNull null
                CinemaSubtitle(url = url, label = item.optString("name", "Субтитры"), mime = "text/vtt")
            }
        }.orEmpty()
        // Each key with a valid URL adds its own stream, so one episode can give up to three.
        listOf("dash" to "application/dash+xml", "dasha" to "application/dash+xml", "hls" to "application/x-mpegURL").forEach { (key, mime) ->
            val url = obj.optString(key)
            if (!url.startsWith("https://") && !url.startsWith("http://")) return@forEach
            // A non-blank episode title takes priority over the generic format label.
            val title = episodeTitle.ifBlank {
                if (key == "hls") "HLS · адаптивное качество" else "DASH · адаптивное качество"
            }
            // The codec here is only a guess from the key; resolve replaces it when the manifest
            // names a codec.
            streams += CinemaStream(url, translation = "Дорожки источника", label = title, season = season, episode = episode, headers = headers(host), mime = mime, subtitles = subtitles, audioNames = audios, videoCodec = if (key == "dash") "vp9" else if (key == "dasha") "av1" else "avc")
        }
    }

    internal fun dimensions(body: String, mime: String): Pair<Int, Int> {
        // For DASH, width and height come from each Representation tag, and tags missing either
        // are skipped; otherwise HLS RESOLUTION pairs are used.
        val sizes = if (mime.contains("dash")) Regex("""<Representation\b[^>]*>""").findAll(body).mapNotNull { representation ->
            val width = Regex("""\bwidth=["'](\d+)["']""").find(representation.value)?.groupValues?.get(1)?.toIntOrNull()
            val height = Regex("""\bheight=["'](\d+)["']""").find(representation.value)?.groupValues?.get(1)?.toIntOrNull()
            if (width == null || height == null) null else width to height
        } else Regex("""RESOLUTION=(\d+)x(\d+)""").findAll(body).map { it.groupValues[1].toInt() to it.groupValues[2].toInt() }
        // Picks the largest pixel area, computed as Long to avoid overflow: 1920x1080 beats
        // 1280x720. With no sizes it returns 0 to 0.
        return sizes.maxByOrNull { (width, height) -> width.toLong() * height } ?: (0 to 0)
    }

    internal fun videoCodec(body: String): String {
        // Codec strings from every match are joined and lowercased, so upper-case attribute values
        // match too.
        val codecs = Regex("""\b(?:codecs|CODECS)=["']([^"']+)["']""")
            .findAll(body).joinToString(",") { it.groupValues[1] }.lowercase()
        // The order of checks sets priority: a manifest listing both av01 and avc1 reports av1.
        return when {
            "av01" in codecs -> "av1"
            "vp09" in codecs || "vp9" in codecs -> "vp9"
            "avc1" in codecs || "avc3" in codecs -> "avc"
            "hev1" in codecs || "hvc1" in codecs -> "hevc"
            else -> ""
        }
    }

    /**
     * Height of the largest-area rendition, which is not always the tallest one.
     */
    internal fun maxHeight(body: String, mime: String): Int = dimensions(body, mime).second

    suspend fun resolve(movie: CinemaMovie, season: Int = 0, episode: Int = 0): CinemaMovie {
        // Only well-formed ids are used, the numeric one first.
        val ids = buildList {
            if (Regex("\\d+").matches(movie.kinopoiskId)) add("kp/${movie.kinopoiskId}")
            if (Regex("tt\\d{6,12}").matches(movie.imdbId)) add("imdb/${movie.imdbId}")
        }
        val failures = mutableListOf<Exception>()
        hosts.forEach { host ->
            try {
                // The embed page gets a 6 second timeout, shorter than the 8 seconds allowed for
                // manifests.
                val html = cinemaFetchIdentity(ids) { route -> cinemaFetchFresh("$host/embed/$route", headers(host), 6_000) }
                val parsed = parse(movie, html, host)
                // Falls back to the first stream when the requested episode is absent.
                val selectedEpisode = parsed.streams.firstOrNull {
                    it.season == season && it.episode == episode
                } ?: parsed.streams.first()
                val resolutionFailures = ConcurrentLinkedQueue<Exception>()
                // Манифесты проверяются не более чем у трёх потоков выбранного выпуска.
                val inspected = coroutineScope {
                    parsed.streams
                        .filter { it.season == selectedEpisode.season && it.episode == selectedEpisode.episode }
                        .take(3)
                        .map { stream -> async {
                            try {
                                val body = CinemaRepository.fetch(stream.url, stream.headers, timeoutMs = 8_000)
                                // A leading byte-order mark and whitespace are stripped so the
                                // signature check sees the first real characters.
                                val manifest = body.trimStart('\uFEFF', ' ', '\n', '\r', '\t')
                                // Ответ должен быть манифестом DASH или HLS, а не HTML-страницей.
                                val isManifest = if (stream.mime.contains("dash")) manifest.contains("<MPD") else manifest.startsWith("#EXTM3U")
                                if (!isManifest)
                                    throw CinemaContentException("NON_VIDEO", "Вместо манифеста получена страница")
                                val dimensions = dimensions(manifest, stream.mime)
                                stream.url to Triple(dimensions.first, dimensions.second, videoCodec(manifest))
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                // A concurrent queue is used because the async tasks may add
                                // failures from different threads.
                                resolutionFailures += error
                                null
                            }
                        } }.awaitAll().filterNotNull().toMap()
                }
                // If no checked stream gave a valid manifest, this host fails: the first error
                // becomes the cause and the rest are suppressed, and the outer catch moves on to
                // the next host.
                if (inspected.isEmpty()) throw CinemaResolutionException(resolutionFailures.map(::cinemaFailureLabel), resolutionFailures.firstOrNull()).apply {
                    resolutionFailures.drop(1).forEach { addSuppressed(it) }
                }
                // Непроверенные потоки выбранного выпуска отбрасываются, остальные серии остаются.
                val measured = parsed.streams.filterNot {
                    it.season == selectedEpisode.season && it.episode == selectedEpisode.episode && it.url !in inspected
                }.map {
                    // Streams of other episodes are not in inspected, so they get width and height
                    // 0 and keep their guessed codec.
                    it.copy(
                        height = inspected[it.url]?.second ?: 0,
                        width = inspected[it.url]?.first ?: 0,
                        videoCodec = inspected[it.url]?.third?.takeIf(String::isNotBlank) ?: it.videoCodec,
                    )
                }
                // Returns on the first host that succeeds, so later hosts are never contacted.
                return parsed.copy(streams = measured)
            } catch (error: CancellationException) { throw error } catch (error: Exception) { failures += error }
        }
        // Если все зеркала ответили блокировкой, сообщаем именно о ней.
        if (failures.isNotEmpty() && failures.all { it is CinemaUnavailableException })
            throw CinemaUnavailableException("Источник не предоставил видео")
        // Every host's error is kept: the first as the cause, the others as suppressed exceptions,
        // all summarised through cinemaFailureLabel.
        throw CinemaResolutionException(failures.map(::cinemaFailureLabel), failures.firstOrNull()).apply {
            failures.drop(1).forEach { addSuppressed(it) }
        }
    }
}
