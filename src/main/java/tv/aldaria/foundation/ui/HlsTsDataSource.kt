/*
 * Presents an HLS media playlist to Media3 as one continuous MPEG-TS byte stream. open loads the
 * playlist, descends through master playlists to the highest-bandwidth variant, refuses shapes it
 * does not handle (separate audio, init maps, byte ranges, encryption) and queues segment URIs by
 * media sequence number. read serves the bytes buffered by the first segment's TS check, then the
 * active segment, opening the next queued one whenever a segment ends. For live playlists
 * openSegment sleeps and reloads until new segments appear. closed and active are volatile so that
 * a close on another thread is seen by checkOpen and the read loops.
 */
package tv.aldaria.foundation.ui

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.ArrayDeque

class HlsTsDataSource(private val factory: DataSource.Factory) : DataSource {
    /**
     * sequence is the media sequence number, used to skip segments already played after a reload.
     */
    private data class Segment(val sequence: Long, val uri: Uri)
    /**
     * Distinct IOException subtype for every playlist or segment shape this source declines,
     * separate from network and cancellation errors.
     */
    class Unsupported(message: String) : IOException(message)

    private val listeners = ArrayList<TransferListener>()
    @Volatile private var active: DataSource? = null
    private val pending = ArrayDeque<Segment>()
    private var ended = false
    @Volatile private var closed = false
    private var mediaUri: Uri? = null
    /**
     * Sequence number of the next segment to play; MIN_VALUE until the first update sets it.
     */
    private var nextSequence = Long.MIN_VALUE
    private var refreshMs = 1_000L
    private var checkedTs = false
    /**
     * Bytes already read from the first segment during the TS check, returned by read before the
     * segment source is read further.
     */
    private var prefix = ByteArray(0)
    private var prefixPosition = 0

    override fun addTransferListener(listener: TransferListener) { listeners += listener }
    /**
     * Every created source receives all listeners registered so far.
     */
    private fun source() = factory.createDataSource().also { s -> listeners.forEach(s::addTransferListener) }

    private fun checkOpen() {
        if (closed || Thread.currentThread().isInterrupted) throw IOException("Загрузка отменена")
    }

    /**
     * Relative entries resolve against base via java.net.URL; absolute entries replace it.
     */
    private fun resolve(base: Uri, value: String): Uri = Uri.parse(URL(URL(base.toString()), value).toString())

    private fun manifest(uri: Uri): Pair<Uri, String> {
        checkOpen()
        // Stored in active while loading so close() can close it and end the read.
        val src = source().also { active = it }
        try {
            src.open(DataSpec.Builder().setUri(uri).build())
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            while (true) {
                checkOpen()
                val n = src.read(buf, 0, buf.size)
                if (n == -1) break
                // Limit of 2,097,152 bytes, checked before each chunk is appended.
                if (out.size() + n > 2 * 1024 * 1024) throw Unsupported("Слишком большой HLS-манифест")
                out.write(buf, 0, n)
            }
            val text = out.toString("UTF-8").removePrefix("\uFEFF")
            if (!text.trimStart().startsWith("#EXTM3U")) throw Unsupported("Источник не является HLS")
            // The source's URI after opening is preferred, so later relative entries resolve
            // against it rather than the requested URI.
            return (src.uri ?: uri) to text
        } finally {
            src.close()
            if (active === src) active = null
        }
    }

    private fun update(first: Boolean) {
        var requested = mediaUri ?: throw IOException("Нет адреса HLS")
        var text = ""
        // Depths 0 to 4 allow five fetches; a fifth playlist that still lists variants throws.
        for (depth in 0..4) {
            val (finalUri, payload) = manifest(requested)
            requested = finalUri
            text = payload
            val lines = text.lineSequence().map(String::trim).filter(String::isNotBlank).toList()
            lines.forEach { line -> if (line.startsWith("#EXT-X-MEDIA:")) if (M3uReader.attributes(line)["type"]?.equals("AUDIO", true) == true) throw Unsupported("Отдельные HLS-аудиодорожки обрабатывает стандартный плеер") }
            val variants = lines.withIndex().filter { it.value.startsWith("#EXT-X-STREAM-INF:") }
            if (variants.isEmpty()) break
            if (depth == 4) throw Unsupported("Слишком много вложенных HLS-манифестов")
            // A variant without BANDWIDTH counts as 0; on ties maxBy keeps the first.
            val best = variants.maxBy { M3uReader.attributes(it.value)["bandwidth"]?.toLongOrNull() ?: 0L }
            // The variant URI is the first non-tag line after its STREAM-INF tag.
            val next = lines.drop(best.index + 1).firstOrNull { !it.startsWith('#') } ?: throw Unsupported("Нет адреса HLS-варианта")
            requested = resolve(requested, next)
        }
        mediaUri = requested

        val lines = text.lineSequence().map(String::trim).toList()
        // Checked only on the final media playlist.
        if (lines.any { it.startsWith("#EXT-X-MAP:") || it.startsWith("#EXT-X-BYTERANGE:") || (it.startsWith("#EXT-X-KEY:") && !it.contains("METHOD=NONE")) }) {
            throw Unsupported("Этот HLS требует стандартного режима")
        }
        val base = lines.firstOrNull { it.startsWith("#EXT-X-MEDIA-SEQUENCE:") }
            ?.substringAfter(':')?.toLongOrNull() ?: 0L
        ended = lines.contains("#EXT-X-ENDLIST")
        // Half the target duration in milliseconds, clamped: 6 s gives 3000, clamped to 2000; a
        // missing tag gives 1000.
        refreshMs = ((lines.firstOrNull { it.startsWith("#EXT-X-TARGETDURATION:") }
            ?.substringAfter(':')?.toLongOrNull() ?: 2L) * 500L).coerceIn(500L, 2_000L)
        val fresh = lines.filter { it.isNotBlank() && !it.startsWith('#') }
            .mapIndexed { i, value -> Segment(base + i, resolve(requested, value)) }
        // Live playlists start three segments before the end; finished ones from the beginning.
        if (first) nextSequence = if (ended) base else (base + fresh.size - 3).coerceAtLeast(base)
        // The queue is rebuilt on every reload; the sequence filter drops played segments.
        // Example: live, base 100, 10 segments: nextSequence 107, queue 107..109.
        pending.clear()
        fresh.filter { it.sequence >= nextSequence }.forEach(pending::add)
    }

    override fun open(dataSpec: DataSpec): Long {
        // Only reads from the start, and reports unknown length.
        if (dataSpec.position != 0L) throw Unsupported("TS HLS не поддерживает позиционное чтение")
        // Clearing closed lets the same instance be reopened after close.
        closed = false
        mediaUri = dataSpec.uri
        nextSequence = Long.MIN_VALUE
        checkedTs = false
        prefix = ByteArray(0)
        prefixPosition = 0
        update(true)
        return C.LENGTH_UNSET.toLong()
    }

    private fun openSegment(): Boolean {
        val started = SystemClock.elapsedRealtime()
        while (pending.isEmpty()) {
            checkOpen()
            if (ended) return false
            // Gives up after 18 seconds of reloads that bring no new segment.
            if (SystemClock.elapsedRealtime() - started > 18_000L) throw IOException("HLS перестал обновляться")
            try {
                Thread.sleep(refreshMs)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that sleep cleared before reporting cancellation.
                Thread.currentThread().interrupt()
                throw IOException("Загрузка отменена", e)
            }
            update(false)
        }
        val segment = pending.removeFirst()
        // Advanced before opening, so a later reload never requeues this segment.
        nextSequence = segment.sequence + 1
        val src = source().also { active = it }
        src.open(DataSpec.Builder().setUri(segment.uri).build())
        if (!checkedTs) {
            // Three 188-byte packets, 564 bytes.
            val bytes = ByteArray(188 * 3)
            var n = 0
            while (n < bytes.size) {
                checkOpen()
                val r = src.read(bytes, n, bytes.size - n)
                if (r == -1) break
                n += r
            }
            // Three consecutive MPEG-TS sync bytes (0x47) at 188-byte packet spacing.
            val valid = (0 until minOf(188, n)).any { i -> i + 188 * 2 < n && bytes[i] == 0x47.toByte() && bytes[i + 188] == 0x47.toByte() && bytes[i + 188 * 2] == 0x47.toByte() }
            if (!valid) throw Unsupported("В HLS нет MPEG-TS сегментов")
            checkedTs = true
            // Keeps exactly the bytes read, which may be fewer than 564 for a short segment.
            prefix = bytes.copyOf(n)
            prefixPosition = 0
        }
        return true
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        while (true) {
            checkOpen()
            if (prefixPosition < prefix.size) {
                // Serves buffered prefix bytes before touching the segment source.
                val count = minOf(length, prefix.size - prefixPosition)
                prefix.copyInto(buffer, offset, prefixPosition, prefixPosition + count)
                prefixPosition += count
                return count
            }
            // A null active means the previous segment ended; false means the playlist has
            // finished.
            if (active == null && !openSegment()) return C.RESULT_END_OF_INPUT
            // openSegment may have just filled prefix, which must be returned first.
            if (prefixPosition < prefix.size) continue
            val src = active ?: continue
            val result = src.read(buffer, offset, length)
            // At a segment's end the source is closed and the loop opens the next, so segment
            // boundaries never show as end of input.
            if (result != C.RESULT_END_OF_INPUT) return result
            src.close()
            active = null
        }
    }

    override fun getUri(): Uri? = mediaUri
    /**
     * Headers of the current segment, or empty between segments.
     */
    override fun getResponseHeaders(): Map<String, List<String>> = active?.responseHeaders ?: emptyMap()
    override fun close() {
        closed = true
        // Closing active also unblocks a read in progress.
        active?.close()
        active = null
        pending.clear()
    }
}
