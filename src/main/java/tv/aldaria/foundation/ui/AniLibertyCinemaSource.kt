/*
 * Builds AniLiberty catalog URLs, fetches JSON through a fixed list of mirror hosts, and turns the
 * results into CinemaMovie cards and HLS streams. For browse, data goes catalogUrl, then get, then
 * parseCatalog, which calls movie for each entry. For resolve, get's release JSON goes to
 * parseRelease, which checks that the release matches the expected movie before it collects
 * streams. Each public fetch has an 18-second budget, and get gives each mirror attempt 6 seconds
 * of it. Poster and stream links pass through address, which resolves relative paths against
 * origin and keeps only https links.
 */
package tv.aldaria.foundation.ui

import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Источник AniLiberty; ссылки на HLS и постеры принимаются только по https. */
internal object AniLibertyCinemaSource {
  const val id = "aniliberty"

  private const val origin = "https://anilibria.top"

  private const val api = "$origin/api/v1"

  /**
   * A page outside 1..500 makes require throw IllegalArgumentException. A section other than the
   * two listed adds no type filter.
   */
  fun catalogUrl(q: NightQuery): String {

    require(q.page in 1..500)

    val p = mutableListOf("page" to q.page.toString(), "limit" to "30")

    if (q.query.isNotBlank()) p += "f[search]" to q.query.trim()

    when (q.section) {
      "Фильмы" -> p += "f[types]" to "MOVIE"

      "Сериалы" -> p += "f[types]" to "TV,WEB,OVA,ONA"
    }

    // Only four-digit years starting with 19 or 20 count: "2015" sets both bounds to 2015, a
    // one-year range, while "15" adds no year filter.
    if (q.year.matches(Regex("(?:19|20)\\d{2}"))) {
      p += "f[years][from_year]" to q.year
      p += "f[years][to_year]" to q.year
    }

    // Keys and values are encoded separately, so the brackets in names like "f[search]" are
    // encoded too.
    return "$api/anime/catalog/releases?${
        p.joinToString("&") { (k, v) -> "${NightCatalogCore.encode(k)}=${NightCatalogCore.encode(v)}" }
      }"
  }

  /** Перебирает зеркала API по очереди и возвращает первый успешный ответ. */
  private suspend fun get(path: String): String {
    var lastError: Exception? = null
    for (host in listOf(origin, "https://api.anilibria.app", "https://aniliberty.top")) {
      try {
        return withTimeout(6_000) { CinemaProviderHttp.get("$host$path") }
      } catch (error: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so it must be caught before the
        // general branch. ensureActive rethrows if the caller's own coroutine was cancelled, for
        // example by the 18-second outer timeout. Otherwise only this mirror timed out, and the
        // loop moves to the next host.
        coroutineContext.ensureActive()
        lastError = error
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        lastError = error
      }
    }
    // When every mirror fails, the error from the last host is thrown.
    throw lastError ?: IOException("Аниме-каталог не ответил")
  }

  @Throws(JSONException::class)
  fun parseCatalog(body: String, q: NightQuery): NightPage {

    val root = JSONObject(body)

    val data =
      root.optJSONArray("data")
        ?: throw CinemaContentException("ANILIBERTY_FORMAT", "Нет списка релизов AniLiberty")

    // At most 100 entries are read. Non-objects and entries that movie rejects are dropped, and
    // for duplicate ids the first card is kept.
    val items =
      (0 until minOf(data.length(), 100))
        .mapNotNull(data::optJSONObject)
        .mapNotNull(::movie)
        .distinctBy { it.id }

    // An empty list gives an empty page, but a non-empty list with no usable card is treated as a
    // format error.
    if (data.length() > 0 && items.isEmpty()) {
      throw CinemaContentException("ANILIBERTY_FORMAT", "Карточки AniLiberty не распознаны")
    }

    val meta = root.optJSONObject("meta")?.optJSONObject("pagination")

    // With pagination data, current_page 3 of total_pages 3 gives no next page. Without it, a full
    // page of 30 is taken to mean more pages may follow.
    return NightPage(
      items,
      if (meta != null)
        meta.optInt("current_page", q.page) < meta.optInt("total_pages", q.page)
      else data.length() >= 30,
      id,
      if (q.genre.isBlank()) "" else "Фильтр жанра для AniLiberty пока недоступен.",
    )
  }

  suspend fun browse(q: NightQuery): NightPage =
    withTimeout(18_000) {
      val uri = URI(catalogUrl(q))
      // Only the path and query are passed, so get can put each mirror host in front of them.
      parseCatalog(get(uri.rawPath + "?" + uri.rawQuery), q)
    }

  fun movie(j: JSONObject): CinemaMovie? {

    val numericId = j.optLong("id", 0L).takeIf { it > 0 } ?: return null

    val remoteId = numericId.toString()

    val name = j.optJSONObject("name") ?: return null

    // The main title is used first and the English one second; if both are blank, the card is
    // rejected.
    val title = text(name, "main").ifBlank { text(name, "english") }

    if (title.isBlank()) return null

    val genres = j.optJSONArray("genres") ?: JSONArray()

    val adult = j.optJSONObject("age_rating")?.optBoolean("is_adult") == true

    val year = j.optInt("year", 0).takeIf { it > 0 }?.toString().orEmpty()

    // The id has the form "aniliberty:123", which parseRelease requires later. Genres start with
    // "Аниме" and add "18+" for adult ratings. Only type value MOVIE maps to "movie"; a missing or
    // other type gives "tv".
    return CinemaMovie(
      "$id:$remoteId",
      id,
      title,
      text(j, "description"),
      address(j.optJSONObject("poster")?.let { text(it, "preview").ifBlank { text(it, "thumbnail") } }.orEmpty()),
      year,
      (listOf("Аниме") + (if (adult) listOf("18+") else emptyList()) + (0 until genres.length()).mapNotNull {
        genres.optJSONObject(it)?.let { g -> text(g, "name") }
      }.filter(String::isNotBlank)).joinToString(", "),
      remoteId = remoteId,

      contentType = if (j.optJSONObject("type")?.optString("value") == "MOVIE") "movie" else "tv",

      originalTitle = text(name, "english"),

    )
  }

  suspend fun resolve(movie: CinemaMovie): CinemaMovie =
    withTimeout(18_000) {
      // remoteId must be a positive decimal number with no leading zero.
      require(movie.sourceId == id && movie.remoteId.matches(Regex("[1-9]\\d*")))
      parseRelease(get("/api/v1/anime/releases/${movie.remoteId}"), movie)
    }

  fun parseRelease(body: String, expected: CinemaMovie): CinemaMovie {

    require(expected.sourceId == id && expected.remoteId.matches(Regex("[1-9]\\d*")) && expected.id == "$id:${expected.remoteId}")

    val root = JSONObject(body)

    // A missing id reads as 0, and "0" never matches a valid remoteId.
    if (root.optLong("id").toString() != expected.remoteId) {
      throw CinemaContentException("IDENTITY", "AniLiberty вернула другой релиз")
    }

    if (root.optBoolean("is_blocked_by_geo") ||
        root.optBoolean("is_blocked_by_copyrights")
    ) {
      throw CinemaUnavailableException("Релиз недоступен у источника")
    }

    val episodes =
      root.optJSONArray("episodes")
        ?: throw CinemaUnavailableException("Список серий отсутствует")

    val streams = buildList {
      for (index in 0 until episodes.length()) {
        val episode = episodes.optJSONObject(index) ?: continue
        // Episodes with no release_id are kept.
        if (episode.has("release_id") &&
            episode.optLong("release_id").toString() != expected.remoteId
        ) {
          continue
        }
        val ordinal = episode.optDouble("ordinal", Double.NaN)
        // Only whole ordinals from 1 to 100000 pass, so 12.5, 0 and NaN are skipped.
        if (!ordinal.isFinite() || ordinal < 1.0 || ordinal > 100_000.0 || ordinal % 1.0 != 0.0) {
          continue
        }
        // An episode can yield up to three streams, highest quality first. For tv, season is 1 and
        // episode is the ordinal; for movies, both are 0.
        for (height in listOf(1080, 720, 480)) {
          val raw = address(text(episode, "hls_$height"))
          if (raw.isNotBlank()) {
            add(
              CinemaStream(
                raw,

                  height,

                  "Основная",

                text(episode, "name"),

                if (expected.contentType == "tv") 1
                else 0,

                if (expected.contentType == "tv") ordinal.toInt()
                else 0,

                mime = "application/x-mpegURL",

              )
            )
          }
        }
      }
    }

    if (streams.isEmpty())    {
      throw CinemaUnavailableException("Доступных HLS-потоков нет")
    }

    // Streams with the same URL, season and episode collapse to the first one.
    return expected.copy(
      streams = streams.distinctBy {
        Triple(it.url, it.season, it.episode)
      }
    )
  }

  /**
   * optString returns the text "null" for a JSON null, so that case is mapped to an empty string.
   */
  private fun text(item: JSONObject, key: String) =
    item.optString(key).takeUnless { it == "null" }.orEmpty()

  private fun address(value: String): String {
    if (value.isBlank()) return ""
    // An unparseable value gives an empty string.
    val uri = runCatching { URI(origin).resolve(value) }.getOrNull()
      ?: return ""
    return uri.takeIf {
      it.scheme == "https" && !it.host.isNullOrBlank() &&
        it.userInfo == null
    }?.toString().orEmpty()
  }
}
