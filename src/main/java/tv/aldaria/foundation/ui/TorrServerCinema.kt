/*
 * Checks a TorrServer base address and magnet links, builds the stream playlist URL for a magnet,
 * and turns a returned M3U playlist into items. Every public entry point runs the base through
 * server first. sameServer uses that result to accept only URLs on the same scheme, host and
 * effective port under the server's /stream/ path. read fetches a playlist and passes it to parse,
 * and movie turns a non-folder item into a CinemaMovie.
 */
package tv.aldaria.foundation.ui

import java.net.URI
import java.net.URLDecoder

internal object TorrServerCinema {
    fun server(raw: String): String {
        val uri = runCatching { URI(raw.trim()).normalize() }.getOrNull()
            ?: throw IllegalArgumentException("Проверьте адрес TorrServer")
        require(
            uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank() &&
                uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
                (uri.port == -1 || uri.port in 1..65535)
        ) {
            "Укажите HTTP/HTTPS-адрес сервера без логина, параметров и фрагмента"
        }
        return uri.toASCIIString().trimEnd('/')
    }

    /**
     * A part without '=' maps to an empty value, so the bare flag "play" becomes key "play";
     * repeated names keep the last value.
     */
    private fun query(url: String) =
        (URI(url).rawQuery ?: "").split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    fun magnet(raw: String): String {
        val value = raw.trim()
        require(value.length in 20..16384) {
            "Проверьте magnet-ссылку"
        }
        require(value.startsWith("magnet:?", true)) {
            "Нужна magnet-ссылка"
        }
        // Only xt parameters count, and one match is enough: after "urn:btih:" there must be 32
        // letters or digits, or 40 hex digits.
        val supported = value.substringAfter('?').split('&').mapNotNull {
            if (it.substringBefore('=') != "xt") null
            else URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }.any {
            it.startsWith("urn:btih:", true) &&
                it.substring(9).matches(Regex("[A-Za-z0-9]{32}|[A-Fa-f0-9]{40}"))
        }
        require(supported) { "В magnet-ссылке нет поддерживаемого BTIH-хеша" }
        return value
    }

    fun magnetPlaylist(base: String, raw: String): String =
        "${server(base)}/stream/?link=${NightCatalogCore.encode(magnet(raw))}&play"

    private fun sameServer(base: String, url: String): Boolean {
        val server = URI(server(base))
        val target = runCatching { URI(url).normalize() }.getOrNull() ?: return false
        fun port(uri: URI) = when {
            uri.port >= 0 -> uri.port
            uri.scheme == "https" -> 443
            else -> 80
        }
        return server.scheme == target.scheme &&
            server.host.equals(target.host, true) &&
            port(server) == port(target) && target.userInfo == null &&
            target.path.startsWith("${server.path.trimEnd('/')}/stream/")
    }

    fun parse(base: String, body: String): List<TorrServerItem> {
        require(body.trimStart().startsWith("#EXTM3U")) { "TorrServer не вернул M3U-плейлист" }
        val items = mutableListOf<TorrServerItem>()
        // An #EXTINF line sets the title and folder flag for the next non-comment line, and that
        // line then resets them; other '#' lines are skipped.
        var pendingTitle = ""
        var pendingFolder = false
        body.lineSequence().forEach { raw ->
            val line = raw.trim()
            when {
                line.isBlank() -> Unit
                line.startsWith("#EXTINF:", true) -> {
                    pendingTitle = line.substringAfter(',', "").trim()
                    pendingFolder = M3uReader.attributes(line.substringBefore(','))["type"] == "playlist"
                }
                !line.startsWith('#') -> {
                    val url = runCatching {
                        // Relative lines resolve against the base plus '/', so "stream/a" becomes
                        // base + "/stream/a".
                        URI("${server(base)}/").resolve(line).toASCIIString()
                    }.getOrNull()
                    if (url != null && sameServer(base, url)) {
                        val value = runCatching { query(url) }.getOrDefault(emptyMap())
                        val folder = pendingFolder || "playlistall" in value
                        val extension = URI(url).path.substringAfterLast('/').lowercase()
                            .substringAfterLast('.')
                        // A file needs a listed video extension, the play flag and an index above
                        // zero; a missing or unparsable index counts as 0 and is rejected.
                        val file = extension in setOf(
                            "mp4", "mkv", "avi", "mov", "m4v", "ts", "webm", "flv", "mpg", "mpeg"
                        ) && "play" in value && (value["index"]?.toIntOrNull() ?: 0) > 0
                        if (folder || file) {
                            items += TorrServerItem(pendingTitle.ifBlank { "Видео" }, url, folder)
                        }
                    }
                    // Checked after each URL line and before duplicates are removed, so the 2001st
                    // accepted entry fails the whole parse.
                    require(items.size <= 2000) { "В раздаче слишком много файлов" }
                    pendingTitle = ""
                    pendingFolder = false
                }
            }
        }
        // Duplicate URLs are dropped, keeping the first entry and its title.
        return items.distinctBy { it.url }
    }

    suspend fun read(base: String, url: String): List<TorrServerItem> {
        val server = server(base)
        // The exact all.m3u URL is allowed even though it is outside /stream/.
        require(url == "$server/playlistall/all.m3u" || sameServer(server, url)) {
            "Ссылка не относится к выбранному TorrServer"
        }
        return parse(server, CinemaProviderHttp.get(url))
    }

    fun movie(base: String, item: TorrServerItem): CinemaMovie {
        require(!item.folder && sameServer(base, item.url))
        val value = query(item.url)
        return CinemaMovie(
            id = "torrent:" + stableKey("${server(base)}|${value["link"].orEmpty()}|${value["index"].orEmpty()}"),
            sourceId = "direct",
            title = item.title,
            poster = "",
            streams = listOf(CinemaStream(item.url, label = item.title))
        )
    }
}
