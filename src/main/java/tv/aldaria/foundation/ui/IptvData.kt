/*
 * Loads IPTV playlist text over HTTP(S) and converts stored channel entries to and from JSON.
 * downloadPlaylist follows redirects itself, reads the body through readLimited and passes the
 * bytes plus the Content-Type charset to decodePlaylistBytes, which unpacks gzip and chooses a
 * text encoding. ChannelEntry.json and entry are a pair sharing the same keys, so a record written
 * by one reads back through the other. stableKey turns any string into a fixed-length hash
 * identifier.
 */
package tv.aldaria.foundation.ui

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * Matches uhd, fhd, hd or 4k only as whole words and only in lowercase, since no ignore-case
 * option is set.
 */
internal val channelQualityPattern = Regex("\\b(uhd|fhd|hd|4k)\\b")
/**
 * Matches every character that is neither a letter nor a digit, in any script.
 */
internal val channelNamePattern = Regex("[^\\p{L}\\p{N}]")

/**
 * Returns the hex SHA-256 of the UTF-8 bytes, always 64 lowercase characters, and equal inputs
 * give equal keys. Masking with 255 stops negative bytes from sign-extending, so byte -1 prints as
 * "ff" rather than "ffffffff".
 */
fun stableKey(value: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    return bytes.joinToString("") { "%02x".format(it.toInt() and 255) }
}

/**
 * Gzip is unpacked first, so the byte-order-mark and UTF-8 checks see the real text. A declared
 * charset other than UTF-8 overrides detection. A declared UTF-8 still goes through the strict
 * check and can fall back to windows-1251.
 */
fun decodePlaylistBytes(source: ByteArray, declared: Charset? = null): String {
    // gzip magic number 1f 8b
    val bytes = if (source.size > 1
        && source[0].toInt() and 255 == 0x1f
        && source[1].toInt() and 255 == 0x8b
    ) GZIPInputStream(ByteArrayInputStream(source)).use { readLimited(it) } else source

    // UTF-16 byte order marks
    if (bytes.size > 1 && bytes[0].toInt() and 255 == 0xff && bytes[1].toInt() and 255 == 0xfe) {
        // The UTF-16LE and UTF-16BE decoders keep the byte order mark as U+FEFF, so it is stripped
        // here.
        return String(bytes, Charsets.UTF_16LE).removePrefix("\uFEFF")
    }
    if (bytes.size > 1 && bytes[0].toInt() and 255 == 0xfe && bytes[1].toInt() and 255 == 0xff) {
        return String(bytes, Charsets.UTF_16BE).removePrefix("\uFEFF")
    }
    if (declared != null && declared != Charsets.UTF_8) return String(bytes, declared)
    // Strict UTF-8 first, falling back to windows-1251 on malformed input
    return runCatching {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }.getOrElse { String(bytes, Charset.forName("windows-1251")) }
}

/**
 * Reads in 32 KiB chunks and throws before writing any chunk that would pass the limit, so the
 * result never exceeds it. With the default limit the message reports 20.
 */
fun readLimited(input: InputStream, limit: Int = 20 * 1024 * 1024): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(32 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        if (output.size() + read > limit) {
            throw IllegalArgumentException("Файл превышает лимит ${limit / 1024 / 1024} МБ")
        }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/**
 * Each of up to nine passes either follows one redirect, returns the decoded body or throws. Nine
 * redirects in a row end in the error below.
 */
fun downloadPlaylist(address: String): String {
    var url = URL(address)
    // Redirects are followed manually so each hop is checked for HTTP/HTTPS
    repeat(9) {
        if (url.protocol !in listOf("http", "https")) {
            throw IllegalArgumentException("Нужна HTTP/HTTPS ссылка")
        }
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        // Automatic redirects are turned off so the loop sees every hop and checks its protocol.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android TV; ARTURY4 TV)")
        // This asks for an uncompressed body. A gzip body is still recognised by its magic bytes
        // in decodePlaylistBytes.
        connection.setRequestProperty("Accept-Encoding", "identity")
        try {
            val code = connection.responseCode
            if (code in listOf(301, 302, 303, 307, 308)) {
                val location = connection.getHeaderField("Location")
                    ?: error("Редирект без адреса")
                // A relative Location is resolved against the current URL, so a bare path keeps
                // the current scheme and host.
                url = URL(url, location)
                // Moves on to the next pass; the finally block still disconnects this connection.
                return@repeat
            }
            if (code !in 200..299) throw IllegalArgumentException("HTTP $code")
            // Reads the charset parameter of Content-Type, e.g. "audio/x-mpegurl;
            // charset=windows-1251" gives windows-1251. A missing parameter or an unknown name
            // falls back to UTF-8.
            val charset = connection.contentType.orEmpty()
                .substringAfter("charset=", "UTF-8")
                .substringBefore(';')
                .trim()
                .let { runCatching { Charset.forName(it) }.getOrDefault(Charsets.UTF_8) }
            return connection.inputStream.use { decodePlaylistBytes(readLimited(it), charset) }
        } finally {
            connection.disconnect()
        }
    }
    error("Слишком много перенаправлений")
}

/**
 * The key names must match the ones entry() reads. Headers are stored as a nested object.
 */
fun ChannelEntry.json(): JSONObject {
    return JSONObject()
        .put("pid", playlistId)
        .put("playlist", playlistName)
        .put("name", channel.name)
        .put("url", channel.url)
        .put("group", channel.group)
        .put("logo", channel.logo)
        .put("id", channel.tvgId)
        .put("tvgName", channel.tvgName)
        .put("headers", JSONObject(channel.headers))
        .put("catchup", channel.catchup)
        .put("catchupSource", channel.catchupSource)
        .put("catchupDays", channel.catchupDays)
        .put("epgShift", channel.epgShiftMinutes)
        .put("catchupCorrection", channel.catchupCorrectionMinutes)
}

/**
 * Missing strings become empty strings, missing numbers become 0 and an absent headers object
 * gives an empty map, so partial records still load.
 */
fun entry(j: JSONObject): ChannelEntry {
    val headersJson = j.optJSONObject("headers") ?: JSONObject()
    val headers = buildMap {
        val keys = headersJson.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, headersJson.optString(key))
        }
    }
    return ChannelEntry(
        playlistId = j.optString("pid"),
        playlistName = j.optString("playlist"),
        channel = M3uChannel(
            name = j.optString("name"),
            url = j.optString("url"),
            group = j.optString("group"),
            logo = j.optString("logo"),
            tvgId = j.optString("id"),
            tvgName = j.optString("tvgName"),
            headers = headers,
            catchup = j.optString("catchup"),
            catchupSource = j.optString("catchupSource"),
            catchupDays = j.optInt("catchupDays"),
            epgShiftMinutes = j.optInt("epgShift"),
            catchupCorrectionMinutes = j.optInt("catchupCorrection"),
        ),
    )
}
