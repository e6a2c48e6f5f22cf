/*
 * Turns M3U playlist text into a PlaylistData holding channels and EPG URLs. parse reads lines in
 * order and keeps per-entry state (pending attributes, title, group and headers), which #EXTINF
 * and the option lines fill. On the next line that is not a comment, that state becomes one
 * M3uChannel and is then reset. Attributes from the #EXTM3U line are merged beneath each entry's
 * own. attributes and decodeHeaders do the key=value parsing.
 */
package tv.aldaria.foundation.ui

import java.net.URL
import java.net.URLDecoder
import org.json.JSONObject

object M3uReader {
  /**
   * A value may be double-quoted, single-quoted, or bare up to whitespace or a comma.
   */
  private val attrs = Regex("""([\w-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s,]+))""")
  private val epgSeparator = Regex("""[,;\s]+(?=https?://)""", RegexOption.IGNORE_CASE)

  /**
   * Keys are lowercased, and a repeated key keeps its last value because associate overwrites.
   */
  fun attributes(line: String): Map<String, String> =
    attrs.findAll(line).associate { match ->
      match.groupValues[1].lowercase() to
        (match.groups[2]?.value ?: match.groups[3]?.value ?: match.groups[4]?.value ?: "")
    }

  fun parse(text: String, base: String = ""): PlaylistData {
    val channels = mutableListOf<M3uChannel>()
    val epg = linkedSetOf<String>()
    var pending = mapOf<String, String>()
    var headers = linkedMapOf<String, String>()
    var playlistAttrs = emptyMap<String, String>()
    var title = ""
    var group = ""
    text.removePrefix("\uFEFF").lineSequence().forEach { raw ->
      val line = raw.trim()
      if (line.isBlank()) return@forEach
      if (line.startsWith("#EXTM3U", true)) {
        playlistAttrs = attributes(line)
        // The linked set drops duplicate EPG URLs across these keys but keeps the order they were
        // first seen.
        listOf("url-tvg", "x-tvg-url", "tvg-url").forEach { key ->
          playlistAttrs[key]?.split(epgSeparator)
            ?.filter { url -> url.startsWith("http", true) }
            ?.let(epg::addAll)
        }
      } else if (line.startsWith("#EXTINF", true)) {
        // Кавычки в значениях атрибутов могут содержать запятые:
        // берём первую запятую вне кавычек.
        var commaIdx = -1
        var quoteChar: Char? = null
        for (i in line.indices) {
          val char = line[i]
          if (char == '"' || char == '\'') {
            if (quoteChar == null) quoteChar = char else if (quoteChar == char) quoteChar = null
          }
          if (char == ',' && quoteChar == null) {
            commaIdx = i
            break
          }
        }
        val head = if (commaIdx >= 0) line.substring(0, commaIdx) else line
        // With +, the entry's own attributes override playlist-level ones of the same name.
        pending = playlistAttrs + attributes(head)
        // With no unquoted comma, the title falls back to tvg-name.
        title = if (commaIdx >= 0) line.substring(commaIdx + 1).trim() else pending["tvg-name"].orEmpty()
        group = pending["group-title"].orEmpty()
        // Headers restart at each #EXTINF, so header lines only apply if they come after it.
        headers = linkedMapOf()
      } else if (line.startsWith("#EXTGRP:", true)) {
        group = line.substringAfter(':').trim()
      } else if (line.startsWith("#EXTVLCOPT:", true)) {
        val option = line.substringAfter(':')
        val key = option.substringBefore('=').lowercase()
        val value = option.substringAfter('=', "")
        val header = when (key) {
          "http-user-agent" -> "User-Agent"
          "http-referrer", "http-referer" -> "Referer"
          "http-cookie" -> "Cookie"
          "http-origin" -> "Origin"
          else -> null
        }
        // VLC options not in the table above are ignored.
        if (header != null) headers[header] = value
      } else if (line.startsWith("#EXTHTTP:", true)) {
        // Invalid JSON is skipped without error, and keys stored before a failure stay.
        runCatching {
          val json = JSONObject(line.substringAfter(':'))
          json.keys().forEach { key -> headers[key] = json.getString(key) }
        }
      } else if (line.startsWith("#KODIPROP:", true) && line.contains("headers=", true)) {
        // Everything after the first '=' is decoded, e.g. headers=User-Agent=VLC&Referer=x gives
        // two headers.
        headers.putAll(decodeHeaders(line.substringAfter('=')))
      } else if (!line.startsWith('#')) {
        val rawUrl = line.substringBefore('|')
        var url = rawUrl
        // A URL line without '|' yields an empty string here and so adds no headers.
        headers.putAll(decodeHeaders(line.substringAfter('|', "")))
        if (base.startsWith("http", true) && !url.contains("://")) {
          runCatching { URL(URL(base), rawUrl).toString() }.getOrNull()?.let { url = it }
        }
        if (url.isNotBlank()) {
          channels.add(
            M3uChannel(
              title.ifBlank { pending["tvg-name"] ?: "Канал ${channels.size + 1}" },
              url,
              group.ifBlank { "Без категории" },
              pending["tvg-logo"].orEmpty(),
              pending["tvg-id"].orEmpty(),
              pending["tvg-name"].orEmpty(),
              headers.toMap(),
              pending["catchup"] ?: pending["catchup-type"]
                ?: if ((pending["timeshift"]?.toIntOrNull() ?: 0) > 0) "shift" else "",
              pending["catchup-source"].orEmpty(),
              pending["catchup-days"]?.toIntOrNull() ?: pending["timeshift"]?.toIntOrNull() ?: 0,
              // tvg-shift/catchup-correction заданы в часах; храним в минутах.
              (pending["tvg-shift"]?.toFloatOrNull() ?: 0f).times(60f).toInt(),
              (pending["catchup-correction"]?.toFloatOrNull() ?: 0f).times(60f).toInt(),
            ),
          )
        }
        // State is cleared after every URL line, even a blank one, so attributes never carry over
        // to the next entry.
        pending = emptyMap()
        headers = linkedMapOf()
        title = ""
        group = ""
      }
    }
    return PlaylistData(channels, epg.toList())
  }

  /**
   * A segment without '=' is dropped, as is one with malformed percent-encoding. A repeated name
   * keeps its last value.
   */
  private fun decodeHeaders(value: String): Map<String, String> =
    value.split('&').mapNotNull {
      if (!it.contains('=')) null
      else runCatching {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to
          URLDecoder.decode(it.substringAfter('='), "UTF-8")
      }.getOrNull()
    }.toMap()
}
