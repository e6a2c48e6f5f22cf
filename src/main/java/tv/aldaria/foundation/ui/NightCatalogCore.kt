/*
 * Builds catalog URLs for two JSON metadata backends, parses their "metas" responses into
 * CinemaMovie cards, checks detail responses against an expected card and filters cards for a
 * NightQuery. A caller takes the content types from types, builds one request per type with url,
 * turns each body into a NightPage with parse (which builds cards with movie) and narrows them
 * with filter. A backend of "tmdb" selects the tmdb host and pages of 20, and any other value
 * selects cinemeta and pages of 48. The object holds no mutable state.
 */
package tv.aldaria.foundation.ui

import java.net.URI
import java.net.URLEncoder
import java.util.Calendar
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

object NightCatalogCore {
    const val cinemeta = "https://v3-cinemeta.strem.io"
    const val tmdb = "https://tmdb.elfhosted.com/ru-RU"
    /**
     * Maps Russian genre labels to English names, used for cinemeta genre parameters and so that
     * filter matches a genre in either language.
     */
    private val englishGenres = mapOf(
        "боевик" to "Action", "комедия" to "Comedy", "драма" to "Drama",
        "фантастика" to "Sci-Fi", "триллер" to "Thriller", "ужасы" to "Horror",
        "приключения" to "Adventure", "семейный" to "Family",
    )

    /**
     * URLEncoder does form encoding, which turns spaces into "+", so they become %20 for use in
     * paths: "Sci Fi" gives "Sci%20Fi", while a literal "+" was already encoded as %2B.
     */
    fun encode(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * A null array yields an empty list, and blank entries are dropped, as are JSON nulls, which
     * optString returns as "null".
     */
    private fun strings(a: JSONArray?): List<String> = a?.let {
        (0 until it.length()).mapNotNull { i ->
            it.optString(i).takeIf { s -> s.isNotBlank() && s != "null" }
        }
    }.orEmpty()

    /**
     * A missing key gives "" and a JSON null gives "null", and both come back as "".
     */
    private fun clean(j: JSONObject, key: String) =
        j.optString(key).takeIf { it != "null" }.orEmpty()

    /**
     * Returns the first of imdb_id, imdbId or id that is "tt" plus 6 to 12 digits, otherwise an id
     * taken from an IMDb title link, otherwise "".
     */
    fun imdb(j: JSONObject): String {
        listOf(clean(j, "imdb_id"), clean(j, "imdbId"), clean(j, "id"))
            .firstOrNull { it.matches(Regex("tt\\d{6,12}")) }?.let { return it }
        // Fall back to an IMDb title link among the card's links.
        val links = j.optJSONArray("links") ?: return ""
        for (i in 0 until links.length()) {
            val uri = runCatching { URI(links.optJSONObject(i)?.optString("url").orEmpty()) }.getOrNull()
                ?: continue
            if (uri.scheme == "https" && uri.host in setOf("imdb.com", "www.imdb.com")) {
                Regex("^/title/(tt\\d{6,12})(?:/|$)").find(uri.path)?.groupValues?.get(1)
                    ?.let { return it }
            }
        }
        return ""
    }

    /**
     * Returns null to reject a card: its id must be a tt id or "tmdb:" plus digits, its type must
     * equal the requested type, it must not be adult, and it must have a name.
     */
    fun movie(j: JSONObject, backend: String, type: String): CinemaMovie? {
        val remote = clean(j, "id").ifBlank { clean(j, "imdb_id") }
        if (!remote.matches(Regex("(?:tt\\d{6,12}|tmdb:\\d+)"))) return null
        val actual = clean(j, "type").ifBlank { type }
        if (actual !in setOf("movie", "series") || actual != type || j.optBoolean("adult")) return null
        val title = clean(j, "name").takeIf { it.isNotBlank() } ?: return null
        val imdb = imdb(j)
        val genres = strings(j.optJSONArray("genres")).ifEmpty { strings(j.optJSONArray("genre")) }
        val links = j.optJSONArray("links")
        // Cast comes from the "cast" array, or else from the names of link objects whose category
        // is "Cast".
        val actors = strings(j.optJSONArray("cast")).ifEmpty {
            links?.let { array ->
                (0 until array.length()).mapNotNull {
                    array.optJSONObject(it)?.takeIf { o -> o.optString("category") == "Cast" }
                        ?.optString("name")
                }
            }.orEmpty()
        }
        // Only https poster URLs with a host and without user info are kept.
        val poster = clean(j, "poster").takeIf { uri ->
            runCatching { URI(uri).run { scheme == "https" && host != null && userInfo == null } }
                .getOrDefault(false)
        }.orEmpty()
        // Keeps the first four characters, so a releaseInfo of "2019–2021" gives "2019".
        val year = (clean(j, "year").ifBlank { clean(j, "releaseInfo") }
            .ifBlank { clean(j, "released") }).take(4)
        // Non-numeric, NaN or infinite ratings become 0.0 and others are clamped, so "12" becomes
        // 10.0.
        val rating = clean(j, "imdbRating").toDoubleOrNull()
            ?.takeIf { it.isFinite() }?.coerceIn(0.0, 10.0) ?: 0.0
        val contentType = if (type == "series") "tv" else "movie"
        // The id prefers the IMDb id over the remote id, so a tmdb card with an IMDb link gets the
        // same id as a tt card, and distinctBy in parse relies on this.
        return CinemaMovie(
            id = "night:$type:${imdb.ifBlank { remote }}",
            sourceId = "native_auto",
            title = title,
            description = clean(j, "description"),
            poster = poster,
            year = year,
            genres = genres.joinToString(", "),
            actors = actors.joinToString(", "),
            remoteId = remote,
            pageUrl = "${if (backend == "tmdb") tmdb else cinemeta}/meta/$type/${encode(remote)}.json",
            rating = rating,
            contentType = contentType,
            imdbId = imdb,
            originalTitle = clean(j, "original_name").ifBlank { clean(j, "original_title") },
        )
    }

    /**
     * A leading byte-order mark is stripped before parsing, and only the first 200 entries are
     * read. Duplicate ids keep their first card.
     */
    fun parse(body: String, backend: String, type: String): NightPage {
        val root = try { JSONObject(body.removePrefix("\uFEFF")) } catch (e: Exception) {
            throw CinemaContentException("CATALOGUE_FORMAT", "Ожидался JSON-каталог", e)
        }
        val metas = root.optJSONArray("metas")
            ?: throw CinemaContentException("CATALOGUE_FORMAT", "В ответе нет массива metas")
        val cards = (0 until min(metas.length(), 200)).mapNotNull {
            metas.optJSONObject(it)?.let { o -> movie(o, backend, type) }
        }.distinctBy { it.id }
        // An empty metas array gives an empty page, but a non-empty one in which every entry was
        // rejected is treated as a format error.
        if (metas.length() > 0 && cards.isEmpty())
            throw CinemaContentException("CATALOGUE_FORMAT", "Карточки ответа не распознаны")
        // The flag is set when the raw metas count reaches the backend page size, even if some
        // entries were rejected.
        return NightPage(cards, metas.length() >= if (backend == "tmdb") 20 else 48, backend)
    }

    fun details(body: String, expected: CinemaMovie, backend: String): CinemaMovie {
        val meta = JSONObject(body).optJSONObject("meta")
            ?: throw CinemaContentException("CATALOGUE_FORMAT", "Нет карточки фильма")
        // The card type comes from the expected card, so a "tv" card is parsed as "series".
        val card = movie(meta, backend, if (expected.contentType == "tv") "series" else "movie")
            ?: throw CinemaContentException("CATALOGUE_FORMAT", "Карточка не распознана")
        // Identity is checked by IMDb id when the expected card has one, and otherwise by remote
        // id.
        val matches = if (expected.imdbId.isNotBlank()) card.imdbId == expected.imdbId
        else card.remoteId == expected.remoteId
        if (!matches) throw CinemaContentException("IDENTITY", "Источник вернул другую карточку")
        // Keeps the caller's id, so existing references to the card stay valid.
        return card.copy(id = expected.id, originalTitle = card.originalTitle.ifBlank { expected.originalTitle })
    }

    fun types(q: NightQuery) = when {
        q.query.isNotBlank() -> listOf("movie", "series")
        q.section == "Сериалы" -> listOf("series")
        q.section == "Новинки" || q.section == "Аниме" -> listOf("movie", "series")
        else -> listOf("movie")
    }

    /**
     * Catalog precedence is search, then Аниме, then year, then Новинки. For example, tmdb with
     * query "matrix" on page 2 for movies gives
     * tmdb/catalog/movie/tmdb.search/search=matrix&skip=20.json.
     */
    fun url(q: NightQuery, backend: String, type: String): String {
        require(q.page in 1..500 && type in setOf("movie", "series"))
        val search = q.query.trim()
        val catalog = when {
            search.isNotBlank() -> if (backend == "tmdb") "tmdb.search" else "top"
            q.section == "Аниме" -> if (backend == "tmdb") "tmdb.language" else "top"
            q.year.isNotBlank() -> if (backend == "tmdb") "tmdb.year" else "year"
            q.section == "Новинки" -> if (backend == "tmdb") "tmdb.latest" else "year"
            else -> if (backend == "tmdb") "tmdb.top" else "top"
        }
        val params = mutableListOf<String>()
        if (search.isNotBlank()) params += "search=${encode(search)}"
        else {
            // The genre parameter also carries the year for year catalogs, and for cinemeta's
            // Новинки it carries the current calendar year.
            val genre = when {
                q.section == "Аниме" -> if (backend == "tmdb") "Japanese" else "Animation"
                q.year.isNotBlank() -> q.year
                q.section == "Новинки" && backend != "tmdb" -> Calendar.getInstance().get(Calendar.YEAR).toString()
                q.section == "Мультфильмы" -> if (backend == "tmdb") "мультфильм" else "Animation"
                q.genre.isNotBlank() -> if (backend == "tmdb") q.genre else englishGenres[q.genre] ?: q.genre
                else -> ""
            }
            if (genre.isNotBlank()) params += "genre=${encode(genre)}"
        }
        // Offset is (page - 1) times the page size, so page 3 on cinemeta skips 96.
        params += "skip=${(q.page - 1) * if (backend == "tmdb") 20 else 48}"
        return "${if (backend == "tmdb") tmdb else cinemeta}/catalog/$type/$catalog/${params.joinToString("&")}.json"
    }

    /**
     * Year and genre are matched case-insensitively against the card text, accepting the Russian
     * label or its English mapping. Section limits are ignored when a search query is present.
     */
    fun filter(movies: List<CinemaMovie>, q: NightQuery) = movies.filter { movie ->
        val anime = movie.genres.contains("мульт", true) || movie.genres.contains("animation", true) ||
            cinemaIsAnime(movie.genres)
        val allowed = when (q.section) {
            "Фильмы", "Сериалы" -> !anime
            "Аниме", "Мультфильмы" -> anime
            else -> true
        }
        (q.year.isBlank() || movie.year == q.year) && (q.genre.isBlank() || movie.genres
            .contains(q.genre, true) || englishGenres[q.genre]?.let { movie.genres.contains(it, true) } == true) &&
            (q.query.isNotBlank() || allowed)
    }.map {
        // Cards in the Аниме section, outside a search, get "Аниме" appended to their genres.
        if (q.section == "Аниме" && q.query.isBlank()) it.copy(genres = "${it.genres}, Аниме") else it
    }
}
