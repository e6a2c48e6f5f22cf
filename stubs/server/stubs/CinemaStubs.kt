// Stand-in for the cinema area's outside hosts, answered from stubs/server/data/cinema.json by each request's own
// query, paging and ids: the TMDB catalogue add-on (tmdb.elfhosted.com) and Cinemeta (catalog and meta JSON),
// AniLiberty (anilibria.top, the first of its mirrors: catalogue and releases), AnimeVost (api.animevost.org:
// last, search, info, playlist), Collaps (api.nextembed.ws, the first mirror: embed pages and their DASH/HLS
// manifests), CDNVideoHub (plapi.cdnvideohub.com: playlist, video sources, manifests and MP4 probes), IMDb
// suggestions (v3.sg.media-imdb.com), Wikidata (wbsearchentities, wbgetentities) and posters (image.tmdb.org and
// the anime hosts' poster paths), which get a small one-colour PNG.
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer.Request
import stubs.StubServer.Response

object CinemaStubs {
    private val data by lazy { JSONObject(File("stubs/server/data/cinema.json").readText()) }
    private val films get() = rows("films")
    private val anime get() = rows("anime")
    private const val collaps = "https://api.nextembed.ws"
    private const val hub = "https://plapi.cdnvideohub.com"

    fun register() {
        StubServer.host("tmdb.elfhosted.com") { addon(it, tmdb = true) }
        StubServer.host("v3-cinemeta.strem.io") { addon(it, tmdb = false) }
        StubServer.host("anilibria.top") { aniliberty(it) }
        StubServer.host("api.animevost.org") { animevost(it) }
        StubServer.host("api.nextembed.ws") { collaps(it) }
        StubServer.host("plapi.cdnvideohub.com") { cdnvideohub(it) }
        StubServer.host("v3.sg.media-imdb.com") { imdb(it) }
        StubServer.host("www.wikidata.org") { wikidata(it) }
        StubServer.host("image.tmdb.org") { poster(it.path) }
    }

    private fun rows(key: String): List<JSONObject> = data.getJSONArray(key).let { a -> (0 until a.length()).map(a::getJSONObject) }
    private fun strings(o: JSONObject, key: String): List<String> = o.optJSONArray(key)?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty()
    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun json(o: Any) = Response(200, o.toString())
    private fun missing() = Response(404, """{"error":"not found"}""")
    private fun form(req: Request) = req.text.split('&').filter { it.isNotEmpty() }.associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
    private fun type(f: JSONObject) = f.optString("type", "movie")
    private fun named(f: JSONObject, text: String, vararg keys: String) = keys.any { f.optString(it).lowercase().contains(text.lowercase()) }
    private fun carries(f: JSONObject, provider: String) = f.optJSONArray("providers")?.let { provider in strings(f, "providers") } ?: true
    private fun episodes(f: JSONObject): List<Pair<Int, Int>> = f.optJSONArray("seasons")?.let { s ->
        (0 until s.length()).flatMap { i -> (1..s.getInt(i)).map { e -> i + 1 to e } }
    } ?: listOf(0 to 0)
    private fun heights(f: JSONObject) = listOf(480, 720, 1080, 2160).filter { it <= f.optInt("height", 1080) }

    // Catalogue add-on and Cinemeta: /catalog/<type>/<catalog>/<key=value&...>.json and /meta/<type>/<id>.json.
    private fun addon(req: Request, tmdb: Boolean): Response {
        val parts = req.path.removePrefix(if (tmdb) "/ru-RU" else "").trim('/').split('/').map(::decode)
        val type = parts.getOrNull(1)
        val pool = films.filter { type(it) == type && (tmdb || it.has("imdb")) }
        if (parts.size == 3 && parts[0] == "meta") {
            val id = parts[2].removeSuffix(".json")
            return pool.firstOrNull { card(it, tmdb).getString("id") == id }?.let { json(JSONObject().put("meta", card(it, tmdb))) } ?: missing()
        }
        if (parts.size != 4 || parts[0] != "catalog") return missing()
        val params = parts[3].removeSuffix(".json").split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val search = params["search"].orEmpty()
        val genre = params["genre"].orEmpty()
        val english = data.getJSONObject("genres_en")
        val found = when (parts[2]) {
            "tmdb.search" -> pool.filter { search.isNotBlank() && named(it, search, "name", "original") }
            "tmdb.language" -> pool.filter { it.optString("language", "ru") == if (genre == "Japanese") "ja" else genre }
            "tmdb.year", "year" -> pool.filter { it.optInt("year").toString() == genre }.sortedByDescending { it.optDouble("rating") }
            "tmdb.latest" -> pool.sortedByDescending { it.optInt("year") }
            "tmdb.top", "top" -> pool.filter {
                (search.isBlank() || named(it, search, "name", "original")) && (genre.isBlank() || strings(it, "genres").any { g ->
                    (if (tmdb) g else english.optString(g)).equals(genre, true)
                })
            }.sortedByDescending { it.optDouble("rating") }
            else -> return missing()
        }
        val size = if (tmdb) 20 else 48
        val skip = params["skip"]?.toIntOrNull() ?: 0
        return json(JSONObject().put("metas", JSONArray(found.drop(skip).take(size).map { card(it, tmdb) })))
    }

    private fun card(f: JSONObject, tmdb: Boolean): JSONObject {
        val imdb = f.optString("imdb")
        val showImdb = imdb.isNotBlank() && (!tmdb || f.optBoolean("addon_imdb", true))
        val english = data.getJSONObject("genres_en")
        return JSONObject()
            .put("id", if (showImdb) imdb else "tmdb:${f.getInt("tmdb")}")
            .put("type", type(f))
            .put("name", if (tmdb) f.getString("name") else f.optString("original", f.getString("name")))
            .put("poster", "https://image.tmdb.org/t/p/w500/${f.getInt("tmdb")}.jpg")
            .put("year", f.getInt("year").toString())
            .put("imdbRating", f.optDouble("rating").toString())
            .put("genres", JSONArray(strings(f, "genres").map { if (tmdb) it.replaceFirstChar(Char::uppercase) else english.optString(it, it) }))
            .put("cast", JSONArray(strings(f, "cast")))
            .apply {
                if (showImdb) put("imdb_id", imdb)
                if (tmdb && f.has("original")) put(if (type(f) == "series") "original_name" else "original_title", f.getString("original"))
            }
    }

    // AniLiberty: /api/v1/anime/catalog/releases?page&limit&f[...] and /api/v1/anime/releases/<id>.
    private fun aniliberty(req: Request): Response {
        val pool = anime.filter { it.has("anilibria") }
        if (req.path == "/api/v1/anime/catalog/releases") {
            val q = req.query
            val types = q["f[types]"]?.split(',')
            val from = q["f[years][from_year]"]?.toIntOrNull() ?: 0
            val to = q["f[years][to_year]"]?.toIntOrNull() ?: 9999
            val found = pool.filter {
                (q["f[search]"].isNullOrBlank() || named(it, q["f[search]"]!!, "name", "english")) &&
                    (types == null || it.getString("type") in types) && it.getInt("year") in from..to
            }
            val limit = q["limit"]?.toIntOrNull() ?: 30
            val page = q["page"]?.toIntOrNull() ?: 1
            val rows = found.drop((page - 1) * limit).take(limit).map { a ->
                val id = a.getInt("anilibria")
                JSONObject().put("id", id).put("year", a.getInt("year"))
                    .put("name", JSONObject().put("main", a.getString("name")).put("english", a.getString("english")))
                    .put("poster", JSONObject().put("preview", "/storage/releases/$id/poster.jpg"))
                    .put("genres", JSONArray(strings(a, "genres").map { JSONObject().put("name", it) }))
                    .put("age_rating", JSONObject().put("is_adult", a.optBoolean("adult")))
                    .put("type", JSONObject().put("value", a.getString("type")))
            }
            val pagination = JSONObject().put("current_page", page).put("total_pages", (found.size + limit - 1) / limit)
            return json(JSONObject().put("data", JSONArray(rows)).put("meta", JSONObject().put("pagination", pagination)))
        }
        Regex("/api/v1/anime/releases/(\\d+)").matchEntire(req.path)?.let { m ->
            val id = m.groupValues[1].toInt()
            val a = pool.firstOrNull { it.getInt("anilibria") == id } ?: return missing()
            val episodes = (1..a.getInt("episodes")).map { n ->
                JSONObject().put("release_id", id).put("ordinal", n).put("name", "Серия $n").apply {
                    listOf(1080, 720, 480).forEach { h -> put("hls_$h", "/media/$id/$n/$h.m3u8") }
                }
            }
            return json(JSONObject().put("id", id).put("is_blocked_by_geo", false).put("is_blocked_by_copyrights", false).put("episodes", JSONArray(episodes)))
        }
        return if (req.path.startsWith("/storage/")) poster(req.path) else missing()
    }

    // AnimeVost: GET /v1/last, POST /v1/search (name), /v1/info (id), /v1/playlist (id).
    private fun animevost(req: Request): Response {
        val pool = anime.filter { it.has("animevost") }
        fun item(a: JSONObject) = JSONObject().put("id", a.getInt("animevost"))
            .put("title", "${a.getString("name")} / ${a.getString("english")} [1-${a.getInt("episodes")}]")
            .put("urlImagePreview", "https://api.animevost.org/images/${a.getInt("animevost")}.jpg")
            .put("year", a.getInt("year").toString()).put("genre", strings(a, "genres").joinToString(", "))
            .put("type", if (a.getString("type") == "MOVIE") "Полнометражный фильм" else "ТВ")
        fun list(items: List<JSONObject>) = json(JSONObject().put("state", JSONObject().put("status", "ok")).put("data", JSONArray(items.map(::item))))
        val id = form(req)["id"]?.toIntOrNull()
        return when (req.path) {
            "/v1/last" -> list(pool.sortedByDescending { it.getInt("year") })
            "/v1/search" -> list(pool.filter { named(it, form(req)["name"].orEmpty(), "name", "english") })
            "/v1/info" -> list(pool.filter { it.getInt("animevost") == id })
            "/v1/playlist" -> pool.firstOrNull { it.getInt("animevost") == id }?.let { a ->
                json(JSONArray((1..a.getInt("episodes")).map { n ->
                    JSONObject().put("name", "$n серия").put("hd", "https://api.animevost.org/media/$id/${n}_hd.mp4").put("std", "https://api.animevost.org/media/$id/$n.mp4")
                }))
            } ?: json(JSONArray())
            else -> if (req.path.startsWith("/images/")) poster(req.path) else missing()
        }
    }

    // Collaps: /embed/kp/<id> and /embed/imdb/<tt> pages with the player script, then /manifest/<tmdb>/<s>/<e>.mpd|.m3u8.
    private fun collaps(req: Request): Response {
        Regex("/embed/(kp|imdb)/([^/]+)").matchEntire(req.path)?.let { m ->
            val f = films.firstOrNull { it.optString(if (m.groupValues[1] == "kp") "kp" else "imdb") == m.groupValues[2] && carries(it, "collaps") }
                ?: return Response(404, "<html><title>404</title></html>", "text/html; charset=utf-8")
            val audio = JSONObject().put("names", data.getJSONArray("voices"))
            fun streams(s: Int, e: Int) = JSONObject().put("dash", "$collaps/manifest/${f.getInt("tmdb")}/$s/$e.mpd")
                .put("hls", "$collaps/manifest/${f.getInt("tmdb")}/$s/$e.m3u8").put("audio", audio)
            val player = if (f.has("seasons")) "playlist: " + JSONObject().put("seasons", JSONArray(episodes(f).groupBy { it.first }.map { (s, list) ->
                JSONObject().put("season", s).put("episodes", JSONArray(list.map { (_, e) -> streams(s, e).put("episode", e).put("title", "Серия $e") }))
            })) else "source: " + streams(0, 0)
            val html = "<!doctype html><html><head><title>${f.getString("name")}</title></head><body>" +
                "<script data-name=\"mk\">makePlayer({ $player });</script></body></html>"
            return Response(200, html, "text/html; charset=utf-8")
        }
        Regex("/manifest/(\\d+)/\\d+/\\d+\\.(mpd|m3u8)").matchEntire(req.path)?.let { m ->
            val f = films.firstOrNull { it.getInt("tmdb") == m.groupValues[1].toInt() } ?: return missing()
            return manifest(heights(f), m.groupValues[2])
        }
        return missing()
    }

    // CDNVideoHub: /api/v1/player/sv/playlist?aggr=kp|imdb&id=..., /api/v1/player/sv/video/<vkId>, /media/<vkId>/...
    // A vkId is tmdb * 100000 + season * 1000 + episode * 10 + voice.
    private fun cdnvideohub(req: Request): Response {
        val voices = data.getJSONArray("voices")
        if (req.path == "/api/v1/player/sv/playlist") {
            val key = if (req.query["aggr"] == "kp") "kp" else "imdb"
            val f = films.firstOrNull { it.optString(key) == req.query["id"] && carries(it, "cdnvideohub") } ?: return missing()
            val items = episodes(f).flatMap { (s, e) ->
                (0 until voices.length()).map { v ->
                    JSONObject().put("vkId", (f.getInt("tmdb") * 100000L + s * 1000 + e * 10 + v).toString()).put("season", s).put("episode", e)
                        .put("voiceStudio", voices.getString(v)).put("voiceType", "Многоголосый")
                }
            }
            return json(JSONObject().put("titleName", f.getString("name")).put("items", JSONArray(items)))
        }
        val vk = Regex("/(?:api/v1/player/sv/video|media)/(\\d+)(/.*)?").matchEntire(req.path) ?: return missing()
        val f = films.firstOrNull { it.getInt("tmdb").toLong() == vk.groupValues[1].toLong() / 100000 } ?: return missing()
        val file = vk.groupValues[2]
        val base = "$hub/media/${vk.groupValues[1]}"
        return when {
            file.isEmpty() -> json(JSONObject().put("sources", JSONObject().put("dashUrl", "$base/manifest.mpd").put("hlsUrl", "$base/master.m3u8").apply {
                mapOf(1080 to "mpegFullHdUrl", 720 to "mpegHighUrl", 480 to "mpegMediumUrl").forEach { (h, k) -> if (h in heights(f)) put(k, "$base/$h.mp4") }
            }))
            file == "/manifest.mpd" -> manifest(heights(f), "mpd")
            file == "/master.m3u8" -> manifest(heights(f), "m3u8")
            // An MP4 request gets a single byte, with 206 whenever a range header is present,
            // where the real host sends the video itself.
            file.endsWith(".mp4") -> Response(if (req.headers["range"] != null) 206 else 200, ByteArray(1), "video/mp4")
            else -> missing()
        }
    }

    /**
     * The manifests list only renditions, with no segments or segment URLs, so unlike a real
     * stream nothing in them can be played.
     */
    private fun manifest(heights: List<Int>, kind: String): Response = if (kind == "mpd") Response(200,
        "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\"><Period><AdaptationSet mimeType=\"video/mp4\">" +
            heights.joinToString("") { "<Representation id=\"$it\" bandwidth=\"${it * 2000}\" width=\"${it * 16 / 9}\" height=\"$it\" codecs=\"avc1.640028\"/>" } +
            "</AdaptationSet></Period></MPD>", "application/dash+xml")
    else Response(200, "#EXTM3U\n" + heights.joinToString("") {
        "#EXT-X-STREAM-INF:BANDWIDTH=${it * 2000},RESOLUTION=${it * 16 / 9}x$it,CODECS=\"avc1.640028,mp4a.40.2\"\n$it.m3u8\n"
    }, "application/vnd.apple.mpegurl")

    // IMDb suggestions: /suggestion/<letter>/<query>.json, titles starting with the query.
    private fun imdb(req: Request): Response {
        val query = decode(req.path.substringAfterLast('/').removeSuffix(".json")).lowercase()
        val found = films.filter { it.has("imdb") && it.optString("original", it.getString("name")).lowercase().startsWith(query) }.take(8)
        return json(JSONObject().put("q", query).put("d", JSONArray(found.map {
            JSONObject().put("id", it.getString("imdb")).put("l", it.optString("original", it.getString("name"))).put("y", it.getInt("year"))
                .put("qid", if (type(it) == "series") "tvSeries" else "movie")
        })))
    }

    // Wikidata: /w/api.php?action=wbsearchentities&search=... and action=wbgetentities&ids=Q1|Q2; a film's item is Q<tmdb>.
    private fun wikidata(req: Request): Response {
        fun claim(value: Any) = JSONArray().put(JSONObject().put("rank", "normal").put("mainsnak", JSONObject().put("datavalue", JSONObject().put("value", value))))
        return when (req.query["action"]) {
            "wbsearchentities" -> json(JSONObject().put("search", JSONArray(films.filter { named(it, req.query["search"].orEmpty(), "name", "original") }
                .take(req.query["limit"]?.toIntOrNull() ?: 7).map { JSONObject().put("id", "Q${it.getInt("tmdb")}").put("label", it.getString("name")) })))
            "wbgetentities" -> json(JSONObject().put("entities", JSONObject().apply {
                // Item ids here are Q followed by the film's tmdb number, which real Wikidata ids
                // are not. Each entity carries only a Russian label, an optional English label and
                // two or three claims, far less than a real wbgetentities entity.
                req.query["ids"].orEmpty().split('|').forEach { q ->
                    val f = films.firstOrNull { "Q${it.getInt("tmdb")}" == q } ?: return@forEach
                    val labels = JSONObject().put("ru", JSONObject().put("value", f.getString("name")))
                    if (f.has("original")) labels.put("en", JSONObject().put("value", f.getString("original")))
                    val claims = JSONObject().put("P577", claim(JSONObject().put("time", "+${f.getInt("year")}-01-01T00:00:00Z")))
                        .put("P31", claim(JSONObject().put("id", if (type(f) == "series") "Q5398426" else "Q11424")))
                    if (f.has("kp")) claims.put("P2603", claim(f.getString("kp")))
                    put(q, JSONObject().put("id", q).put("labels", labels).put("claims", claims))
                }
            }))
            else -> Response(200, """{"error":{"code":"badvalue"}}""")
        }
    }

    // Posters: a small PNG in one colour taken from the path.
    private fun poster(path: String): Response {
        // Every path gets the same 20 × 30 PNG shape in a colour from the path's hash, even where
        // the real host serves a JPEG poster.
        val image = BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB)
        val rgb = 0x404040 or (path.hashCode() and 0x7f7f7f)
        for (x in 0 until 20) for (y in 0 until 30) image.setRGB(x, y, rgb)
        return Response(200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
    }
}
