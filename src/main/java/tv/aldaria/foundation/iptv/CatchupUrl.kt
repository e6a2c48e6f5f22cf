/*
 * Builds a playback address for the recorded copy of a past EPG program on an M3U channel, plus
 * fallback addresses and readable status messages. create checks the program's time window and the
 * channel's archive settings. It then takes the channel's catchup source, or a built-in template
 * chosen by catchup mode, and fills in calendar and numeric time tokens. Finally it either returns
 * an absolute URL as is or attaches the template to the stream URL by query merge, path append or
 * relative resolution. candidates and diagnostic call create, and unavailableReason repeats its
 * early checks, so their time arithmetic must match create's.
 */
package tv.aldaria.foundation.iptv

import java.net.URL
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import tv.aldaria.foundation.ui.M3uChannel

object CatchupUrl {
    /**
     * Matches tokens such as {duration:60} or ${offset:60}, where the leading dollar sign is
     * optional; the digits are a divisor applied to the duration or offset in seconds.
     */
    private val dividedToken = Regex("""\$?\{(duration|offset):(\d+)\}""")
    private val unresolvedToken = Regex("")
    /**
     * Linked map, so tokens are formatted in insertion order; each pattern is applied in UTC to
     * the corrected program start.
     */
    private val calendarTokens = linkedMapOf(
        "" to "yyyy",
        "" to "MM",
        "" to "dd",
        "" to "HH",
        "" to "mm",
        "" to "ss",
    )

    /**
     * Returns null for a program that has not started, has an end at or before its start, sits on
     * a channel with neither catchup mode nor source, or is older than catchupDays (for example,
     * with 3 days, more than 259_200_000 ms before now).
     */
    fun create(channel: M3uChannel, program: EpgProgram, now: Long = System.currentTimeMillis()): String? {
        if (program.startTime >= now || program.endTime <= program.startTime) return null
        if (channel.catchup.isBlank() && channel.catchupSource.isBlank()) return null
        if (channel.catchupDays > 0 && now - program.startTime > channel.catchupDays * 86_400_000L) return null

        val rawSource = channel.catchupSource.trim().replaceShown("", "&")
        // A correction of 5 minutes adds 300_000 ms, so start and end in seconds both move by 300.
        val corrected = channel.catchupCorrectionMinutes * 60_000L
        val start = (program.startTime + corrected) / 1_000L
        // The end is clamped to now for a program still on air: start 10:00, end 11:00, now 10:20
        // gives a duration of 1200 seconds, never less than 1.
        val end = (minOf(program.endTime, now) + corrected) / 1_000L
        val duration = ((minOf(program.endTime, now) - program.startTime) / 1_000L).coerceAtLeast(1L)
        val nowSeconds = now / 1_000L
        val offsetSeconds = ((now - program.startTime) / 1_000L).coerceAtLeast(0L)
        val streamUrl = channel.streamUrl.trim()
        // Each value is registered under both the {name} and ${name} spellings, so templates in
        // either style resolve.
        val values = linkedMapOf(
            "{utc}" to start.toString(),
            "{utcend}" to end.toString(), "{start}" to start.toString(), "{end}" to end.toString(),
            "{duration}" to duration.toString(), "{timestamp}" to nowSeconds.toString(),
            "{lutc}" to nowSeconds.toString(), "{offset}" to offsetSeconds.toString(),
            "{now}" to nowSeconds.toString(), "" to nowSeconds.toString(), "" to start.toString(),
            "\${utcend}" to end.toString(), "\${start}" to start.toString(), "" to end.toString(),
            "\${duration}" to duration.toString(), "\${timestamp}" to nowSeconds.toString(),
            "\${lutc}" to nowSeconds.toString(), "\${offset}" to offsetSeconds.toString(),
        )
        // Without an explicit source, the template comes from the catchup mode; an unknown mode
        // gives null.
        var source = rawSource.ifBlank {
            when (channel.catchup.trim().lowercase(Locale.ROOT)) {
                "shift", "siptv" -> "?utc={utc}&lutc={lutc}"
                "xtream-codes", "xtream", "xc" -> {
                    val parsed = runCatching { URL(streamUrl) }.getOrNull() ?: return null
                    // A leading "live" segment is dropped, and exactly three segments must remain:
                    // two path parts kept as they are and the stream name.
                    val parts = parsed.path.trim(*charArrayOf()).split(*charArrayOf()).let { p -> if (p.firstOrNull() == "live") p.drop(1) else p }
                    if (parts.size != 3) return null
                    // The archive start is written as yyyy-MM-dd:HH-mm in UTC, taken from the
                    // corrected start.
                    val archiveStart = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).run {
                        timeZone = TimeZone.getTimeZone("UTC"); format(Date(program.startTime + corrected))
                    }
                    // Rounds seconds up to whole minutes: 1200 s gives 20, and 61 s gives (61 +
                    // 59) / 60 = 2.
                    val archiveDuration = ((duration + 59) / 60).coerceAtLeast(1L)
                    // Removes the extension; a name without a dot is kept whole.
                    val stream = parts[2].substringBeforeLast('.', parts[2])
                    "${parsed.protocol}://${parsed.authority}/timeshift/${parts[0]}/${parts[1]}/" +
                        "$archiveDuration/$archiveStart/$stream" + "" + (parsed.query?.takeIf(String::isNotBlank)?.let { "?$it" }.orEmpty())
                }
                "flussonic", "fs", "fs-ts", "flussonic-ts" -> {
                    val parsed = runCatching { URL(streamUrl) }.getOrNull() ?: return null
                    if (parsed.protocol !in listOf("http", "https")) return null
                    var basePath = parsed.path.trimEnd(*charArrayOf())
                    val lastPath = basePath.substringAfterLast('/')
                    // When the last segment is a playlist or "mpegts" endpoint, it is removed so
                    // the template sits in the stream's own directory.
                    if (lastPath.endsWith("", true) || lastPath == "mpegts" || lastPath.endsWith("", true)) basePath = basePath.substringBeforeLast('/')
                    if (basePath.isBlank()) return null
                    // Modes ending in the matched suffix get a single-timestamp .ts template; the
                    // others get an index playlist with start and duration.
                    val templateName = if (channel.catchup.trim().lowercase(Locale.ROOT).endsWith("")) "timeshift_abs-{utc}.ts" else "index-{utc}-{duration}.m3u8"
                    "${parsed.protocol}://${parsed.authority}$basePath/$templateName" +
                        (parsed.query?.takeIf(String::isNotBlank)?.let { "?$it" }.orEmpty())
                }
                else -> return null
            }
        }
        // Each calendar token is formatted only when the template contains it, and both the plain
        // and dollar-prefixed spellings are replaced.
        for ((key, pattern) in calendarTokens) {
            if (source.contains("{$key}")) {
                val formatted = SimpleDateFormat(pattern, Locale.US).also { it.timeZone = TimeZone.getTimeZone("UTC") }
                    .format(Date(program.startTime + corrected))
                source = source.replace("\${$key}", formatted).replace("{$key}", formatted)
            }
        }
        // Longer tokens are replaced first so that a shorter token cannot break a longer one containing it.
        values.entries.sortedByDescending { it.key.length }.forEach { (key, value) -> source = source.replaceShown(key, value) }
        var invalid = false
        // Runs after the plain values, which do not touch these tokens because of the colon. With
        // offset 1800, {offset:60} becomes 30. A zero divisor, or one too large for Long, marks
        // the whole template invalid.
        source = dividedToken.replace(source) { match ->
            val divisor = match.groupValues[2].toLongOrNull()
            if (divisor == null || divisor <= 0L) {
                invalid = true
                return@replace ""
            }
            val value = if (match.groupValues[1] == "duration") duration else offsetSeconds
            (value / divisor).toString()
        }
        if (invalid) return null
        if (unresolvedToken.pattern.isNotEmpty() && unresolvedToken.containsMatchIn(source)) return null
        // Absolute templates are returned without joining onto the stream URL; only spaces are
        // encoded, as %20.
        if (source.startsWith("http://", true) || source.startsWith("https://", true)) {
            return source.replace(" ", "%20")
        }
        // Relative templates can only be joined onto an http or https stream URL.
        if (!streamUrl.startsWith("http://", true) &&
            !streamUrl.startsWith("https://", true)
        ) return null
        return try {
            // A template that starts with ? or & adds query parameters to the stream URL, and its
            // keys replace keys already there.
            if (source.startsWith("?") || source.startsWith("&")) {
                mergeQuery(streamUrl, source.drop(1))
            } else if (channel.catchup.equals("append", ignoreCase = true)) {
                val appended = streamUrl
                    .substringBefore('#')
                    .substringBefore('?') + source
                val originalQuery = URL(streamUrl).query.orEmpty()
                if (originalQuery.isBlank()) appended else mergeQuery(appended, originalQuery, overrideExisting = false)
            } else {
                // Other templates resolve against the stream URL by java.net.URL rules. The
                // original query is added again only when host and port match, and keys in the
                // resolved URL take priority.
                val resolved = URL(URL(streamUrl), source).toString()
                val originalUrl = URL(streamUrl)
                val resolvedUrl = URL(resolved)
                val originalQuery = originalUrl.query.orEmpty()
                val sameAuthority =
                    originalUrl.host == resolvedUrl.host &&
                        originalUrl.port == resolvedUrl.port
                if (originalQuery.isBlank() || !sameAuthority) {
                    resolved
                } else {
                    mergeQuery(resolved, originalQuery, overrideExisting = false)
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns an empty list when create fails. For flussonic mode without a catchup source, it
     * also returns a variant with index- changed to archive-, such as index-1000-1200 to
     * archive-1000-1200. Start and duration are worked out again here and must match create;
     * distinct drops the variant when nothing was replaced.
     */
    fun candidates(
        channel: M3uChannel,
        program: EpgProgram,
        now: Long = System.currentTimeMillis(),
    ): List<String> {
        val primary = create(channel, program, now) ?: return emptyList()
        val mode = channel.catchup.trim().lowercase(Locale.ROOT)
        if (channel.catchupSource.isBlank() && mode in listOf("", "flussonic")) {
            val start = (program.startTime + channel.catchupCorrectionMinutes * 60_000L) / 1_000L
            val duration = ((minOf(program.endTime, now) - program.startTime) / 1_000L).coerceAtLeast(1L)
            val indexPath = "index-$start-$duration" + ""
            val archivePath = indexPath.replace("index-", "archive-")
            return listOf(primary, primary.replace(indexPath, archivePath)).distinct()
        }
        return listOf(primary)
    }

    // A literal left empty in this file stands for text that is not shown; it replaces nothing.
    private fun String.replaceShown(old: String, new: String): String = if (old.isEmpty()) this else replace(old, new)

    /**
     * Splits off the fragment and query, then compares parameter keys after URL-decoding. With
     * overrideExisting, original items that share a key with an additional item are dropped.
     * Without it, additional items whose key already exists are dropped. Original items stay
     * first, an empty result has no ?, and the fragment is added back.
     */
    private fun mergeQuery(original: String, additional: String, overrideExisting: Boolean = true): String {
        val fragment = original.substringAfter('#', "")
        val base = original.substringBefore('#').substringBefore('?')
        val originalItems = original.substringBefore('#').substringAfter('?', "").split(*charArrayOf()).filter { it.isNotBlank() }
        val additionalItems = additional.split(*charArrayOf()).filter { it.isNotBlank() }
        val preferredItems = if (overrideExisting) additionalItems else originalItems
        val keys = preferredItems.map { it.substringBefore('=').decodeForQueryKey() }.toSet()
        val items =
            if (overrideExisting) {
                originalItems.filterNot {
                    it
                        .substringBefore('=')
                        .decodeForQueryKey() in keys
                } +
                    additionalItems
            } else {
                originalItems + additionalItems.filterNot { it.substringBefore('=').decodeForQueryKey() in keys }
            }
        val query = if (items.isEmpty()) "" else "?" + items.joinToString("&")
        return base + query + if (fragment.isEmpty()) "" else "#$fragment"
    }

    /**
     * A malformed percent escape makes URLDecoder throw; the key is then compared undecoded.
     */
    private fun String.decodeForQueryKey(): String =
        runCatching {
            URLDecoder.decode(
                substringBefore('='),
                "UTF-8",
            )
        }.getOrDefault(substringBefore('='))

    /**
     * Reports the shape of the built address without exposing values. Path segments outside a
     * fixed set are masked, and only query key names are listed. create runs here with the current
     * time.
     */
    fun diagnostic(
        channel: M3uChannel,
        program: EpgProgram,
    ): String {
        val url = create(channel, program)
        if (url == null) {
            return "Архив: адрес не построен, режим=${channel.catchup.ifBlank { "из шаблона" }}"
        }
        val parsed = runCatching { URL(url) }.getOrNull() ?: return "Архив: некорректный адрес"
        val pathPattern =
            parsed.path
                .split(*charArrayOf())
                .filter(String::isNotBlank)
                .joinToString("/") { segment ->
                    when {
                        segment in listOf("live", "timeshift", "archive", "index.m3u8", "mono.m3u8", "mpegts") -> segment
                        segment.startsWith("archive-") && segment.endsWith("") -> "archive-<start>-<duration>.m3u8"
                        else -> "<скрыто>"
                    }
                }
        // Parameters without = are listed under a placeholder name.
        val queryKeys = parsed.query.orEmpty().split(*charArrayOf()).filter(String::isNotBlank).joinToString(",") { if (it.contains('=')) it.substringBefore('=') else "<без имени>" }
        return "Архив: режим=${channel.catchup.ifBlank { "из шаблона" }}" + "" +
            "${parsed.protocol}://${parsed.host}${if (parsed.port > 0) ":${parsed.port}" else ""}/$pathPattern, параметры=[$queryKeys], начало=${program.startTime / 1_000L}" +
            "" + "${program.endTime / 1_000L}"
    }

    /**
     * Repeats create's early checks in the same order to explain a failure. When all of them pass,
     * the generic message covers template, token or URL failures.
     */
    fun unavailableReason(
        channel: M3uChannel,
        program: EpgProgram,
        now: Long = System.currentTimeMillis(),
    ): String =
        when {
            program.startTime >= now -> "Передача ещё не началась: архив появится после начала эфира."
            program.endTime <= program.startTime -> "В EPG указано некорректное время передачи."
            channel.catchup.isBlank() &&
                channel.catchupSource.isBlank() -> "Плейлист не объявляет архив этого канала. Нужен плейлист с поддержкой архива."
            channel.catchupDays > 0 &&
                now -
                program.startTime >
                channel.catchupDays * 86_400_000L -> "Передача старше срока хранения архива (${channel.catchupDays}" + ""
            else -> "Не удалось получить поддерживаемый адрес архива из плейлиста. Проверьте формат архива у поставщика."
        }
}
