/*
 * Helpers for cinema catalogue data: they guess a stream's height from its label, pick and sort
 * the streams for one translation and episode, check and resolve stream addresses, turn a movie to
 * JSON and back, and build display names for audio tracks and quality. movieJson and movieFromJson
 * are meant to be used as a pair, and movieFromJson sends subtitles through cinemaSubtitles, which
 * uses cinemaUrl. As a result, subtitles that fail the address check, or come after the first 16,
 * are lost on the way back.
 */
package tv.aldaria.foundation.ui

import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The checks run from highest to lowest, and that order matters: "uhd" contains "hd", and "Full HD
 * 1080" also matches the bare "hd" rule. So "UHD" gives 2160 and "Full HD 1080" gives 1080. In the
 * last branch, digits on both sides are not allowed, so "480p" gives 480 but "2480" gives 0. A
 * label that matches nothing also gives 0.
 */
fun cinemaHeight(label: String): Int =
    when {
        "(?i)(4k|uhd|2160)".toRegex().containsMatchIn(label) -> 2160
        "(?i)(1080|full.?hd|fhd)".toRegex().containsMatchIn(label) -> 1080
        "(?i)(720|\\bhd\\b)".toRegex().containsMatchIn(label) -> 720
        else -> "(?<!\\d)(480|360|240)(?:p)?(?!\\d)".toRegex().find(label)
            ?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

fun cinemaOrder(
    streams: List<CinemaStream>,
    translation: String,
    season: Int,
    episode: Int,
    cap: Int,
): List<CinemaStream> = streams
    .filter {
        // When cap is 0 there is no height limit. HLS ("mpegURL") and DASH streams pass whatever
        // their height. Only other streams taller than cap are dropped.
        it.translation == translation &&
            it.season == season &&
            it.episode == episode &&
            (
                cap == 0 ||
                    it.height <= cap ||
                    it.mime.contains("mpegURL", true) ||
                    it.mime.contains("dash", true)
                )
    }
    .distinctBy { it.url }
    .sortedByDescending { it.height }

/**
 * Turns an address into an absolute http or https URL, or throws. The address is resolved against
 * base only when base starts with "http".
 */
fun cinemaUrl(address: String, base: String = ""): String {
    val resolved = when {
        // A protocol-relative address ("//host/...") is always given https.
        address.startsWith("//") -> "https:$address"
        // java.net.URL resolves relative paths against base. It can throw MalformedURLException
        // for a bad base.
        base.startsWith("http") -> URL(URL(base), address).toString()
        else -> address
    }
    // The prefix check ignores case. The second require then parses the result, so a string that
    // is not a valid URL throws here as well.
    require(resolved.startsWith("http://", true) || resolved.startsWith("https://", true)) {
        "Нужна ссылка HTTP/HTTPS"
    }
    require(URL(resolved).protocol in listOf("http", "https")) { "Нужна ссылка HTTP/HTTPS" }
    return resolved
}

/**
 * JSON keys here must match the names movieFromJson reads. The headers map is cast so it can go to
 * JSONObject's Map constructor.
 */
fun movieJson(m: CinemaMovie): JSONObject = JSONObject()
    .put("id", m.id)
    .put("sourceId", m.sourceId)
    .put("title", m.title)
    .put("description", m.description)
    .put("poster", m.poster)
    .put("year", m.year)
    .put("genres", m.genres)
    .put("actors", m.actors)
    .put("remoteId", m.remoteId)
    .put("pageUrl", m.pageUrl)
    .put("rating", m.rating)
    .put("contentType", m.contentType)
    .put("kinopoiskId", m.kinopoiskId)
    .put("imdbId", m.imdbId)
    .put("originalTitle", m.originalTitle)
    .put("streams", JSONArray().also { array ->
        m.streams.forEach {
            array.put(
                JSONObject()
                    .put("url", it.url)
                    .put("height", it.height)
                    .put("width", it.width)
                    .put("videoCodec", it.videoCodec)
                    .put("translation", it.translation)
                    .put("label", it.label)
                    .put("season", it.season)
                    .put("episode", it.episode)
                    .put("headers", JSONObject(it.headers as Map<*, *>))
                    .put("mime", it.mime)
                    .put("audioNames", JSONArray(it.audioNames))
                    .put("subtitles", JSONArray().apply {
                        it.subtitles.forEach {
                            put(
                                JSONObject()
                                    .put("url", it.url)
                                    .put("label", it.label)
                                    .put("language", it.language)
                                    .put("mime", it.mime)
                            )
                        }
                    })
            )
        }
    })

/**
 * id, sourceId, title and each stream's url are read with getString, so a missing one throws
 * JSONException. Other fields fall back to "" or the defaults given here.
 */
fun movieFromJson(j: JSONObject): CinemaMovie {
    val streams = j.optJSONArray("streams") ?: JSONArray()
    return CinemaMovie(
        id = j.getString("id"),
        sourceId = j.getString("sourceId"),
        title = j.getString("title"),
        description = j.optString("description"),
        poster = j.optString("poster"),
        year = j.optString("year"),
        genres = j.optString("genres"),
        actors = j.optString("actors"),
        remoteId = j.optString("remoteId"),
        pageUrl = j.optString("pageUrl"),
        rating = j.optDouble("rating", 0.0),
        contentType = j.optString("contentType", "movie"),
        kinopoiskId = j.optString("kinopoiskId"),
        imdbId = j.optString("imdbId"),
        originalTitle = j.optString("originalTitle"),
        streams = buildList {
            // A movie with no "streams" array ends up with an empty stream list.
            for (i in 0 until streams.length()) {
                val s = streams.getJSONObject(i)
                val headers = s.optJSONObject("headers")
                add(
                    CinemaStream(
                        url = s.getString("url"),
                        height = s.optInt("height"),
                        translation = s.optString("translation", "Основная"),
                        label = s.optString("label"),
                        season = s.optInt("season"),
                        episode = s.optInt("episode"),
                        headers = buildMap {
                            // Each header value is read with getString, so a non-string value
                            // makes the whole parse fail.
                            headers?.keys()?.forEach { put(it, headers.getString(it)) }
                        },
                        mime = s.optString("mime"),
                        subtitles = cinemaSubtitles(s.optJSONArray("subtitles")),
                        audioNames = s.optJSONArray("audioNames")?.let {
                            List(it.length()) { index -> it.optString(index) }
                        }.orEmpty(),
                        width = s.optInt("width"),
                        videoCodec = s.optString("videoCodec"),
                    )
                )
            }
        },
    )
}

/**
 * At most the first 16 entries are read. Entries that are not objects are skipped.
 */
fun cinemaSubtitles(rows: JSONArray?): List<CinemaSubtitle> = buildList {
    for (i in 0 until minOf(rows?.length() ?: 0, 16)) {
        val o = rows?.optJSONObject(i) ?: continue
        // An entry whose url is missing or fails cinemaUrl is dropped without an error. No base is
        // given, so only absolute or "//" addresses are kept.
        runCatching {
            add(
                CinemaSubtitle(
                    cinemaUrl(o.getString("url")),
                    o.optString("label", "Субтитры"),
                    o.optString("language"),
                    o.optString("mime"),
                )
            )
        }
    }
}

fun cinemaAudioName(
    names: List<String>,
    label: String?,
    language: String?,
    id: String?,
): String {
    // A label or language such as "eng1" gives the number 1. label is checked before language.
    val ordinal = listOf(label.orEmpty(), language.orEmpty()).firstNotNullOfOrNull {
        Regex("^(?:ru|rus|uk|ukr|en|eng)(\\d+)$")
            .find(it)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
    }
    // The number is used directly as an index into names, so "rus2" picks names[2]. If there is no
    // such index, or the entry is blank, the code falls through to the label.
    ordinal?.let(names::getOrNull)?.takeIf(String::isNotBlank)?.let { return it }
    // If the label is blank, language and id are joined with " · ", and null values are left out.
    // The default text is used only when that join is blank.
    return label?.takeIf(String::isNotBlank)
        ?: listOfNotNull(language, id)
            .joinToString(" · ")
            .ifBlank { "Звуковая дорожка" }
}

/**
 * Width decides the named tiers, for example 1920×800 gives "Full HD · 1920×800". Below 1920 wide,
 * 1280×720 gives "1280×720", an unknown width with height 720 gives "720p", and height 0 gives the
 * default text.
 */
fun cinemaQuality(width: Int, height: Int): String =
    when {
        width >= 3840 -> "4K · ${width}×$height"
        width >= 2560 -> "QHD · ${width}×$height"
        width >= 1920 -> "Full HD · ${width}×$height"
        height > 0 -> width
            .takeIf { it > 0 }
            ?.let { "$it×$height" }
            ?: "${height}p"
        else -> "Качество источника"
    }

fun cinemaQuality(stream: CinemaStream): String =
    cinemaQuality(stream.width, stream.height)
