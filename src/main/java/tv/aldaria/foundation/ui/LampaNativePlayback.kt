/*
 * Turns a Lampa playback request in JSON into a CinemaMovie plus a start position in milliseconds.
 * The top-level url becomes the first stream, and each entry of the quality object adds another.
 * All streams share one header map, subtitle list and list of translation names, and streams with
 * a repeated url are removed. Every url goes through lampaNativePlaybackHttp, where a blank result
 * means rejected.
 */
package tv.aldaria.foundation.ui

import java.net.URI
import java.util.Locale
import org.json.JSONObject

data class LampaNativePlayback(val movie: CinemaMovie, val position: Long)

fun lampaNativePlayback(raw: String): LampaNativePlayback {
    require(raw.length <= 192_000) { "Слишком большой запрос воспроизведения" }
    val payload = JSONObject(raw)
    val videoUrl = lampaNativePlaybackHttp(payload.optString("url"))
    require(videoUrl.isNotBlank()) { "Источник не передал ссылку на видео" }
    val headers = linkedMapOf<String, String>()
    /**
     * Both objects merge into one map, so http_headers overrides headers for the same name. At
     * most 24 names per object are examined. Names that are not 1 to 64 letters, digits or hyphens
     * are skipped, as are host, content-length and connection, values over 8192 characters and
     * values with line breaks.
     */
    listOf("headers", "http_headers").forEach { key ->
        val source = payload.optJSONObject(key) ?: return@forEach
        source.keys().asSequence().take(24).forEach { name ->
            val value = source.optString(name)
            if (!name.matches(Regex("[A-Za-z0-9-]{1,64}")) || name.lowercase(Locale.ROOT) in listOf("host", "content-length", "connection") || value.length > 8_192 || '\r' in value || '\n' in value) return@forEach
            headers[name] = value
        }
    }
    /**
     * These are written last, so a non-blank value replaces a User-Agent or Referer entry spelled
     * the same way.
     */
    listOf("user_agent" to "User-Agent", "referer" to "Referer").forEach { (source, target) ->
        val value = payload.optString(source)
        if (value.isNotBlank() && value.length < 8_192 && '\r' !in value && '\n' !in value) headers[target] = value
    }
    val subtitles = cinemaSubtitles(payload.optJSONArray("subtitles")).filter { lampaNativePlaybackHttp(it.url).isNotBlank() }
    val translations = payload.optJSONArray("translate")?.let { source ->
        (0 until minOf(source.length(), 32)).map { source.optJSONObject(it)?.optString("name").orEmpty() }
    }.orEmpty()
    fun stream(url: String, quality: String = "", source: JSONObject? = null): CinemaStream = CinemaStream(
        url,
        cinemaHeight(quality),
        payload.optString("translation", "Основная"),
        quality,
        headers = headers,
        mime = source?.optString("mime").orEmpty(),
        subtitles = subtitles,
        audioNames = translations,
    )
    val streams = buildList {
        add(stream(videoUrl))
        payload.optJSONObject("quality")?.let { qualities ->
            qualities.keys().asSequence().take(32).forEach { quality ->
                val source = qualities.optJSONObject(quality)
                // A quality entry may be an object holding url and an optional mime, or a plain
                // string that is itself the url.
                val url = lampaNativePlaybackHttp(source?.optString("url") ?: qualities.optString(quality))
                if (url.isNotBlank()) add(stream(url, quality, source))
            }
        }
    }
    val card = payload.optJSONObject("card") ?: JSONObject()
    val id = card.optString("id").ifBlank { stableKey(videoUrl) }
    val title = payload.optString("title").ifBlank { card.optString("title", card.optString("name", "Lampa")) }.take(300)
    val movie = CinemaMovie("lampa:$id", "lampa", title, streams = streams.distinctBy { it.url })
    val timeline = payload.optJSONObject("timeline")
    /**
     * A top-level position wins over timeline.time. Seconds are capped at 31536000 and converted,
     * so 90.5 becomes 90500 ms, while NaN, infinity or values of zero or less give 0.
     */
    val time = payload.optDouble("position", timeline?.optDouble("time", 0.0) ?: 0.0)
    return LampaNativePlayback(
        movie = movie,
        position = if (time.isFinite() && time > 0) (time.coerceAtMost(3.1536E7) * 1_000.0).toLong() else 0L,
    )
}

private fun lampaNativePlaybackHttp(value: String): String {
    val uri = runCatching { URI(value) }.getOrNull() ?: return ""
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    // Only http or https urls with a host and no user info pass. Anything else, including text
    // that does not parse, returns an empty string.
    return value.takeIf { scheme in listOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null }.orEmpty()
}
