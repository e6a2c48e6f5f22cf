/*
 * Turns animevost API responses into catalog pages and playable movies. browse fetches either the
 * latest list or a name search, and parseCatalog builds cards from the JSON, which are then
 * filtered by the query. resolve first confirms through the info endpoint that the remote id still
 * names the same release. Only then does it fetch the playlist, and parsePlaylist attaches the
 * streams to the given movie. Network calls run under timeouts, and bad data surfaces as
 * CinemaContentException or CinemaUnavailableException.
 */
package tv.aldaria.foundation.ui

import java.net.URI

import kotlinx.coroutines.withTimeout

import org.json.JSONArray
import org.json.JSONObject

object AnimeVostCinemaSource {
    const val id = "animevost"
    private const val api = "https://api.animevost.org/v1/"

    /**
     * Maps a JSON null, read back as the text "null", to empty, so absent fields never show the
     * word null.
     */
    private fun clean(j: JSONObject, key: String): String = j.optString(key).takeIf { it != "null" }.orEmpty()
    // Accepts only absolute http(s) links with a host and without user info.
    private fun media(raw: String): String = runCatching { URI(raw).takeIf { listOf("http", "https").contains(it.scheme) && it.host != null && it.userInfo == null }?.toString().orEmpty() }.getOrDefault("")

    fun parseCatalog(body: String, q: NightQuery): NightPage {
        val root = JSONObject(body)
        // Any status other than "ok", including a missing state object, rejects the whole body.
        if (root.optJSONObject("state")?.optString("status") != "ok") throw CinemaContentException("ANIME_FORMAT", "Каталог аниме не ответил")
        val rows = root.optJSONArray("data") ?: throw CinemaContentException("ANIME_FORMAT", "Нет карточек аниме")
        val page = buildList {
            // At most 200 rows are read; non-object rows, non-positive ids and blank Russian
            // titles are skipped.
            for (i in 0 until minOf(rows.length(), 200)) {
                val j = rows.optJSONObject(i) ?: continue
                val id = j.optLong("id")
                if (id <= 0) continue
                // Example: "Наруто / Naruto [1-220]" gives raw "Наруто / Naruto", ru "Наруто" and
                // originalTitle "Naruto"; without " / " originalTitle is empty.
                val raw = clean(j, "title").substringBefore('[').trim(); val ru = raw.substringBefore(" / ").trim()
                if (ru.isBlank()) continue
                // HTML tags in the description become spaces; a type containing "фильм" in any
                // case marks a movie, anything else tv.
                add(CinemaMovie("animevost:$id", "animevost", ru, clean(j, "description").replace(Regex("<[^>]+>"), " "),
                    media(clean(j, "urlImagePreview")), clean(j, "year"), "Аниме, ${clean(j, "genre")}", remoteId = id.toString(),
                    contentType = if (clean(j, "type").contains("фильм", true)) "movie" else "tv", originalTitle = raw.substringAfter(" / ", "")))
            }
        }
        return NightPage(AnimeLibraryRepository.filter(page, q), false, "anime_auto")
    }

    suspend fun browse(q: NightQuery): NightPage = withTimeout(10_000) {
        // Only page 1 is served, since neither request carries a page parameter.
        if (q.page > 1) return@withTimeout NightPage(emptyList(), false, "anime_auto")
        // A blank query uses GET on last; otherwise the name is form-posted to search.
        parseCatalog(if (q.query.isBlank()) CinemaProviderHttp.get(api + "last") else CinemaProviderHttp.postForm(api + "search", mapOf("name" to q.query)), q)
    }

    fun parsePlaylist(body: String, expected: CinemaMovie): CinemaMovie {
        // Example of an accepted movie: sourceId "animevost", id "animevost:123", remoteId "123";
        // zero, leading zeros or signs fail.
        require(expected.sourceId == id && expected.id == "$id:${expected.remoteId}" && expected.remoteId.matches(Regex("[1-9][0-9]*")))
        val rows = JSONArray(body)
        val streams = buildList {
            for (i in 0 until minOf(rows.length(), 5_000)) {
                val j = rows.optJSONObject(i) ?: continue; val title = clean(j, "name")
                // Only names starting with a number followed by "серия" count: "12 серия" gives
                // 12, other rows are skipped.
                val episode = Regex("^\\s*([0-9]+)\\s*серия(?:\\s|$)", RegexOption.IGNORE_CASE).find(title)?.groupValues?.get(1)?.toIntOrNull() ?: continue
                // Each episode yields up to two streams, hd at quality 720 and std at 0; empty or
                // rejected links are dropped.
                listOf("hd" to 720, "std" to 0).forEach { (key, quality) ->
                    val url = media(clean(j, key)); if (url.isNotBlank()) add(CinemaStream(url, quality, "Основная", title,
                        if (expected.contentType == "tv") 1 else 0, if (expected.contentType == "tv") episode else 0, mime = "video/mp4"))
                }
            }
        }.distinctBy { it.url }
        // Duplicate urls were already removed, keeping the first, so an hd link equal to std
        // appears once.
        if (streams.isEmpty()) throw CinemaUnavailableException("Нет доступных серий")
        return expected.copy(streams = streams)
    }

    suspend fun resolve(movie: CinemaMovie): CinemaMovie = withTimeout(18_000) {
        require(movie.remoteId.matches(Regex("[1-9][0-9]*")))
        val info = JSONObject(CinemaProviderHttp.postForm(api + "info", mapOf("id" to movie.remoteId)))
        val data = info.optJSONArray("data") ?: throw CinemaContentException("IDENTITY", "Нет сведений о релизе")
        // Requires status ok, exactly one row, and that row's id equal to remoteId, so another
        // release never plays under this card.
        if (info.optJSONObject("state")?.optString("status") != "ok" || data.length() != 1 || data.optJSONObject(0)?.let { it.optLong("id").toString() } != movie.remoteId)
            throw CinemaContentException("IDENTITY", "Источник вернул другой релиз")
        parsePlaylist(CinemaProviderHttp.postForm(api + "playlist", mapOf("id" to movie.remoteId)), movie)
    }
}
