/*
 * Keeps a rolling copy of a live HLS stream. Each update call parses fetched playlist text,
 * resolves URIs against base and passes them through local, whose flag is true for nested
 * playlists and false for segment entries. Media segments are stored by media sequence number in a
 * sorted map, so repeated fetches add only new numbers. render joins them into one EVENT playlist
 * that starts at the lowest stored number. When update takes the master branch, render returns
 * that single-variant text instead.
 */
package tv.aldaria.foundation.ui

import java.net.URI
import java.util.TreeMap

/**
 * Накапливает сегменты медиа-playlist HLS между вызовами `update` и отдаёт их
 * одним playlist; для master-playlist отдаёт один выбранный вариант.
 */
internal class HlsSpeechHistory(
    base: String,
    private val local: (String, Boolean) -> String,
) {
    /**
     * Replaced on every update call, so relative URIs resolve against the latest playlist address
     * in both rewrite and segment resolution.
     */
    private var base = base
    private var master: String? = null

    /**
     * Sorted by sequence number: firstKey feeds the rendered media-sequence tag, and lastKey feeds
     * the progress check in update.
     */
    private val segments = TreeMap<Long, String>()
    /**
     * Captured only while segments is empty, so later updates keep the header of the first
     * accepted media playlist.
     */
    private var header = listOf("")
    private val uriAttribute = Regex("URI=\"([^\"]+)\"")
    /**
     * Never reset once true; render then appends the end-list tag.
     */
    private var ended = false

    /**
     * Wall-clock milliseconds of the last update that returned normally.
     */
    var updatedAt = 0L
        private set

    fun update(text: String, resolvedBase: String = base) {
        base = resolvedBase
        val input = text.trimStart(*charArrayOf()).lineSequence().map(String::trim)
            .filter { it.isNotBlank() }.toList()
        require(input.firstOrNull() == "") { "Некорректный HLS-поток" }
        // Any byte-range line rejects the whole playlist before any state changes.
        require(input.none { it.startsWith("#EXT-X-BYTERANGE") }) {
            "Буфер пока не поддерживает HLS с BYTERANGE"
        }
        require(input.none {
            it.startsWith("") && "METHOD=SAMPLE-AES" in it
        }) {
            "Буфер пока не поддерживает SAMPLE-AES"
        }

        if (input.any { it.startsWith("") }) {
            // Предпочитается первый вариант с указанным разрешением.
            val selected = input.indexOfFirst {
                it.startsWith("") && "RESOLUTION=" in it
            }.takeIf { it >= 0 }
                ?: input.indexOfFirst { it.startsWith("") }
            val uri = checkNotNull(
                input.drop(selected + 1).firstOrNull { !it.startsWith('#') },
            ) { "Нет варианта HLS" }
            master = (
                listOf("") +
                    input.filter { it.startsWith("") }.map { it.rewrite(true) } +
                    listOf(input[selected], local(URI(base).resolve(uri).toString(), true))
                ).joinToString("\n", postfix = "\n")
            // This branch leaves segments and header untouched.
            updatedAt = System.currentTimeMillis()
            return
        }

        // Clearing master makes render fall back to the accumulated segments.
        master = null
        // Number of the first segment in this fetch; it is 0 when the tag is absent or not a
        // number.
        var sequence = input.firstOrNull { it.startsWith("#EXT-X-MEDIA-SEQUENCE:") }
            ?.substringAfter(':')?.toLongOrNull() ?: 0L
        // Example: sequence 100 with 6 EXTINF lines gives 106, which must exceed the highest
        // stored key (say 104), or the update is rejected.
        val sequenceEndExclusive =
            sequence + input.count { it.startsWith("#EXTINF:") }
        // Новый playlist должен выходить за последний уже сохранённый номер сегмента.
        require(segments.isEmpty() || sequenceEndExclusive > segments.lastKey()) {
            "HLS перестал обновляться или сменил нумерацию; перезапустите тест"
        }
        if (segments.isEmpty()) {
            header = buildList {
                add("")
                addAll(
                    input.filter {
                        it.startsWith("#EXT-X-VERSION:") ||
                            it.startsWith("#EXT-X-TARGETDURATION:") ||
                            it.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:") ||
                            it == "#EXT-X-INDEPENDENT-SEGMENTS"
                    },
                )
            }
        }
        // pendingInit and pendingKey are not cleared after a segment, so the last value seen is
        // copied into every later entry; metadata is cleared after each URI line.
        var pendingInit: String? = null
        var pendingKey: String? = null
        val metadata = mutableListOf<String>()
        input.forEach { line ->
            when {
                line.startsWith("") -> {
                    pendingInit = line.rewrite(false)
                }
                line.startsWith("") -> pendingKey = line.rewrite(false)
                line.startsWith("#EXTINF:") ||
                    line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") ||
                    line == "#EXT-X-DISCONTINUITY" ||
                    line == "" -> metadata += line
                line == "#EXT-X-ENDLIST" -> ended = true
                !line.startsWith('#') -> {
                    // Numbers stored by an earlier fetch are skipped, but sequence still advances
                    // so that later lines keep their numbers.
                    if (sequence !in segments) {
                        val entry = buildList {
                            pendingInit?.let(::add)
                            pendingKey?.let(::add)
                            addAll(metadata)
                            // Resolved against the current base, so local always receives an
                            // absolute address.
                            val next = URI(base).resolve(line).toString()
                            add(local(next, false))
                        }.joinToString("\n")
                        segments[sequence] = entry
                    }
                    sequence++
                    metadata.clear()
                }
            }
        }
        // Checked after the new entries were added, so a throw here keeps them.
        require(segments.size <= 1_200) { "Слишком длинный буфер HLS" }
        updatedAt = System.currentTimeMillis()
    }

    /**
     * Stored master text takes precedence; otherwise render throws until at least one segment
     * exists.
     */
    fun render(): String = master ?: run {
        check(segments.isNotEmpty()) { "Нет сегментов HLS" }
        (
            header +
                "#EXT-X-MEDIA-SEQUENCE:${segments.firstKey()}" +
                "#EXT-X-PLAYLIST-TYPE:EVENT" +
                segments.values +
                if (ended) listOf("#EXT-X-ENDLIST") else emptyList()
            ).joinToString("\n", postfix = "\n")
    }

    /**
     * Replaces each quoted URI attribute with local's result for the address resolved against
     * base; playlist is forwarded as local's flag.
     */
    private fun String.rewrite(playlist: Boolean): String =
        uriAttribute.replace(this) { match ->
            val resolved = URI(base).resolve(match.groupValues[1]).toString()
            "URI=\"${local(resolved, playlist)}\""
        }
}
