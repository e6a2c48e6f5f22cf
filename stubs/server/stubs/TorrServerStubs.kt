// Stand-in for a user's TorrServer on the local network (host torrserver.lan): its M3U API over the
// torrents listed in stubs/server/data/torrserver.json — /playlistall/all.m3u lists every torrent as a playlist,
// /stream/...?link=<hash or magnet>&m3u|play lists one torrent's files, and a file with &index=N&play
// answers a few bytes of video.
package stubs

import java.io.File
import org.json.JSONArray

object TorrServerStubs {
    private val torrents by lazy {
        val array = JSONArray(File("stubs/server/data/torrserver.json").readText())
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun encode(value: String) = java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun playlist(lines: List<String>) =
        StubServer.Response(200, (listOf("#EXTM3U") + lines).joinToString("\n"), "audio/x-mpegurl; charset=utf-8")

    fun register() {
        StubServer.host("torrserver.lan") { req ->
            when {
                req.path == "/playlistall/all.m3u" -> playlist(torrents.flatMap { t ->
                    listOf("#EXTINF:-1 type=\"playlist\",${t.getString("title")}", "/stream/${encode(t.getString("title"))}.m3u?link=${t.getString("hash")}&m3u")
                })
                req.path.startsWith("/stream/") -> {
                    val link = req.query["link"].orEmpty()
                    val hash = Regex("btih:([A-Za-z0-9]+)", RegexOption.IGNORE_CASE).find(link)?.groupValues?.get(1) ?: link
                    val torrent = torrents.firstOrNull { it.getString("hash").equals(hash, true) }
                        ?: return@host StubServer.Response(404, "torrent not found", "text/plain")
                    val files = torrent.getJSONArray("files").let { f -> (0 until f.length()).map { f.getString(it) } }
                    val index = req.query["index"]?.toIntOrNull()
                    if (index != null && "play" in req.query) {
                        if (index !in 1..files.size) StubServer.Response(404, "no file", "text/plain")
                        else StubServer.Response(200, ByteArray(64), "video/mp4")
                    } else playlist(files.flatMapIndexed { i, name ->
                        listOf("#EXTINF:-1,$name", "/stream/${encode(name)}?link=${torrent.getString("hash")}&index=${i + 1}&play")
                    })
                }
                else -> StubServer.Response(404, "not found", "text/plain")
            }
        }
    }
}
