/*
 * Relays one remote channel stream through a loopback HTTP server and keeps a copy of its data on
 * disk under a per-instance cache directory. prepare() opens the source once, picks between a
 * playlist path and a raw transport-stream path, and then starts an accept loop whose sockets are
 * handled by serve() on a six-thread pool. On the raw path, a background thread appends the stream
 * to one file while serve() tails that file for each client. On the playlist path, serve()
 * refreshes playlists through HlsSpeechHistory and downloads each segment once into its own file.
 * close() stops everything once and removes the directory.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.min

/**
 * Локальный HTTP-буфер потока канала (HLS или MPEG-TS).
 * Сервер использует случайный токен пути и отдаёт только адреса, зарегистрированные этим буфером.
 */
class BufferedSpeechStream(
    context: Context,
    private val channel: M3uChannel,
) : AutoCloseable {

    /**
     * Set only by close(); every loop checks it, and connect() refuses to open anything once it is
     * set.
     */
    private val stopped = AtomicBoolean()
    private val root = File(context.cacheDir, "speech-buffer-${UUID.randomUUID()}").apply { mkdirs() }
    /**
     * The smaller of 512 MiB and a third of usable space; with 900 MiB free this gives 300 MiB,
     * which prepare() accepts because it requires at least 128 MiB.
     */
    private val cap = min(512 * 1024 * 1024L, root.usableSpace / 3L)
    /**
     * Random path prefix that every local request must carry; serve() rejects any other path
     * before writing a response.
     */
    private val token = UUID.randomUUID().toString()
    /**
     * Port 0 lets the system pick a free port, which localUrl and local() read back through
     * localPort.
     */
    private val server = ServerSocket(0, 16, InetAddress.getByName(""))
    /**
     * At most six clients are served at once; further accepted sockets wait in the executor queue.
     */
    private val clients = Executors.newFixedThreadPool(6)
    /**
     * Open client sockets and remote connections are tracked so close() can break any blocking
     * reads and writes.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val connections = ConcurrentHashMap.newKeySet<HttpURLConnection>()
    /**
     * Maps short ids to remote addresses; an id is accepted by serve() only if id() registered it
     * here.
     */
    private val urls = ConcurrentHashMap<String, String>()
    /**
     * Downloaded segment file per id; created holds when each download finished, and cleanup()
     * uses it to judge age.
     */
    private val files = ConcurrentHashMap<String, File>()
    private val created = ConcurrentHashMap<String, Long>()
    private val playlists = ConcurrentHashMap<String, HlsSpeechHistory>()
    /**
     * One monitor per segment id, so parallel requests for the same segment trigger a single
     * download.
     */
    private val locks = ConcurrentHashMap<String, Any>()

    /**
     * Written by the download thread; tsSize grows only after a flush, so readers never go past
     * bytes already written.
     */
    private var tsFile = File(root, "live.ts")
    @Volatile private var tsSize = 0L
    @Volatile private var tsEnded = false
    /**
     * Both are assigned only in prepare(), before the accept thread is started.
     */
    private var hls = false
    private var rootId = ""

    /**
     * Meaningful only after prepare() has set rootId.
     */
    val localUrl: String get() = "http://127.0.0.1:${server.localPort}/$token/$rootId${if (hls) "" else ""}"
    @Volatile var problem: String? = null
        private set

    /**
     * Registers the address under the first 32 characters of its stableKey, replacing any earlier
     * entry for that key.
     */
    private fun id(url: String): String {
        val result = stableKey(url).take(32)
        urls[result] = url
        return result
    }

    /**
     * Handed to HlsSpeechHistory to rewrite addresses; segment links get a suffix, but serve()
     * cuts the id at the first dot, so the suffix does not affect the lookup.
     */
    internal fun local(url: String, playlist: Boolean = false): String {
        val fileId = id(url)
        val extension = if (playlist) "" else ".bin"
        return "http://127.0.0.1:${server.localPort}/$token/$fileId$extension"
    }

    /**
     * The caller must pass the result to release(). Channel headers are applied first, and the
     * encoding header then replaces any channel value so bodies arrive uncompressed.
     */
    private fun connect(url: String): HttpURLConnection {
        check(!stopped.get()) { "Буфер закрыт" }
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connections.add(connection)
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.instanceFollowRedirects = true
        channel.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        connection.setRequestProperty("Accept-Encoding", "identity")
        // A default agent is added only when the channel headers have none, with names compared
        // case-insensitively.
        if (channel.headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
            connection.setRequestProperty("User-Agent", "ARTURY4 TV")
        }
        return connection
    }

    private fun release(connection: HttpURLConnection) {
        connections.remove(connection)
        connection.disconnect()
    }

    /**
     * Call once before using localUrl; on any failure the buffer is closed and the exception is
     * rethrown.
     */
    fun prepare(): BufferedSpeechStream {
        require(cap >= 128 * 1024 * 1024) { "Для буфера перевода нужно больше свободного места" }
        require(URI(channel.url).scheme in listOf("http", "https")) { "Буфер перевода поддерживает HTTP HLS и MPEG-TS" }
        val first = connect(channel.url)
        try {
            require(first.responseCode in 200..299) { "Поток недоступен: HTTP ${first.responseCode}" }
            val stream = first.inputStream.buffered()
            // The mark covers the 1024-byte peek, so reset() hands those bytes back to whichever
            // reader follows.
            stream.mark(4096)
            val preview = ByteArray(1024)
            var count = 0
            // Reads can return partial data, so reading loops until 376 bytes (two 188-byte
            // packets) have arrived or the stream ends.
            while (count < 376) {
                val read = stream.read(preview, count, preview.size - count)
                if (read < 0) break
                count += read
            }
            require(count > 0) { "Пустой поток" }
            stream.reset()
            hls = String(preview, 0, count, Charsets.UTF_8).trimStart(*charArrayOf()).startsWith("")
            // Идентификатор строится по фактическому адресу после перенаправлений.
            val streamUrl = first.url.toString()
            rootId = id(streamUrl)
            if (!hls) {
                var ts = false
                // A stream counts as MPEG-TS when a sync byte 0x47 appears in the first 188 bytes
                // and again exactly 188 bytes later, for example at offsets 0 and 188 when at
                // least 189 bytes were read.
                for (offset in 0 until min(188, count)) {
                    if (preview[offset] == 0x47.toByte() && offset + 188 < count && preview[offset + 188] == 0x47.toByte()) {
                        ts = true
                        break
                    }
                }
                require(ts) { "" }
                // The download thread owns the first connection and releases it when it finishes.
                thread(name = "a4-speech-stream", isDaemon = true) {
                    try {
                        FileOutputStream(tsFile).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (!stopped.get()) {
                                val read = stream.read(buffer)
                                if (read < 0) break
                                // Downloading stops once the file would reach cap; the exception
                                // is reported through problem.
                                require(tsSize + read < cap) { "Заполнен временный буфер перевода" }
                                output.write(buffer, 0, read)
                                output.flush()
                                tsSize += read
                            }
                        }
                    } catch (e: Exception) {
                        // Errors caused by close() are not reported.
                        if (!stopped.get()) problem = e.message ?: "Ошибка загрузки буфера"
                    } finally {
                        // Set in finally, so clients tailing the file drain what is left and then
                        // finish.
                        tsEnded = true
                        release(first)
                    }
                }
            } else {
                // The root playlist is stored under rootId using the address after redirects, with
                // local() as its rewriter.
                val playlist = stream.readBytesLimited(1024 * 1024).toString(Charsets.UTF_8)
                playlists[rootId] = HlsSpeechHistory(first.url.toString(), ::local).apply { update(playlist) }
                release(first)
            }
        } catch (e: Exception) {
            release(first)
            close()
            throw e
        }
        // The loop ends when server.close() makes accept() throw.
        thread(name = "a4-speech-local", isDaemon = true) {
            while (!stopped.get()) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                sockets.add(socket)
                clients.execute {
                    try { serve(socket) } catch (e: Exception) {
                        // SocketException is ignored because clients dropping their connection is
                        // normal.
                        if (!stopped.get() && e !is SocketException) problem = e.message ?: "Ошибка локального буфера"
                    } finally {
                        sockets.remove(socket)
                        runCatching { socket.close() }
                    }
                }
            }
        }
        return this
    }

    private fun serve(socket: Socket) {
        // A client that sends nothing for 15 seconds makes the read throw, which frees the pool
        // thread.
        socket.soTimeout = 15_000
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.US_ASCII))
        val first = reader.readLine() ?: return
        val method = first.split(*charArrayOf())
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) break
            // Header names are lowercased, and a repeated header keeps its last value.
            headers[line.substringBefore(':').lowercase()] = line.substringAfter(':').trim()
        }
        val path = method.getOrNull(1)?.substringBefore('?') ?: ""
        val output = socket.getOutputStream()
        if (!path.startsWith("/$token/")) throw IllegalArgumentException("Недопустимый локальный запрос")
        // The id is the last path segment up to its first dot.
        val requested = path.substringAfterLast('/').substringBefore('.')
        // MPEG-TS отдаётся только с начала, по мере записи во временный файл.
        if (!hls) {
            // The raw path serves only the root id.
            if (requested != rootId) throw IllegalArgumentException("Неизвестный буфер")
            val range = headers["range"].orEmpty()
            // Only ranges starting at zero are accepted, so a request such as bytes=1000- is
            // rejected.
            if (range.isNotEmpty() && !range.startsWith("bytes=0-")) {
                throw IllegalArgumentException("Перемотка буфера MPEG-TS пока не поддерживается")
            }
            // No Content-Length is sent because the final size is unknown; closing the connection
            // marks the end of the body.
            output.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n".toByteArray())
            while (!tsFile.exists() && !stopped.get() && !tsEnded) Thread.sleep(30)
            RandomAccessFile(tsFile, "").use { reader ->
                val data = ByteArray(64 * 1024)
                var position = 0L
                while (!stopped.get()) {
                    // The loop stops on tsEnded only when nothing is left to read, so bytes
                    // written before the end are still sent.
                    val available = tsSize - position
                    when {
                        available > 0 -> {
                            val read = reader.read(data, 0, minOf(data.size.toLong(), available).toInt())
                            if (read >= 0) {
                                output.write(data, 0, read)
                                output.flush()
                                position += read
                            }
                        }
                        tsEnded -> break
                        else -> Thread.sleep(30)
                    }
                }
            }
            return
        }
        val url = urls[requested] ?: throw IllegalStateException("Неизвестный сегмент")
        if (path.endsWith("")) {
            // Playlists other than the root are created on first request from their registered
            // address.
            val history = playlists.computeIfAbsent(requested) { HlsSpeechHistory(url, ::local) }
            // Locking on the history makes concurrent requests share one refresh and see a
            // consistent render.
            val bytes = synchronized(history) {
                // Плейлист перезагружается не чаще раза в 1,5 секунды.
                if (System.currentTimeMillis() - history.updatedAt > 1_500L) {
                    connect(url).also { source ->
                        try {
                            require(source.responseCode in 200..299) { "${source.responseCode}" }
                            val text = source.inputStream.readBytesLimited(1024 * 1024).toString(Charsets.UTF_8)
                            history.update(text, source.url.toString())
                        } finally {
                            release(source)
                        }
                    }
                }
                history.render().toByteArray()
            }
            output.write("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.apple.mpegurl\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            output.write(bytes)
            return
        }
        // The lock is held for the whole download, so a second request for the same id waits and
        // then reuses the file.
        val lock = locks.computeIfAbsent(requested) { Any() }
        val file = synchronized(lock) {
            // A recorded file is reused only if it still exists, because cleanup() may have
            // deleted it.
            files[requested]?.takeIf { it.isFile } ?: run {
                // Expired segments are removed before the size check, so space they free counts
                // toward cap.
                cleanup()
                require(root.walkTopDown().filter { it.isFile }.sumOf { it.length() } < cap) { "Недостаточно места для буфера перевода" }
                val destination = File(root, requested)
                connect(url).also { source ->
                    try {
                        require(source.responseCode in 200..299) { "${source.responseCode}" }
                        destination.outputStream().use { sink ->
                            source.inputStream.use { input ->
                                var total = 0
                                val bytes = ByteArray(32 * 1024)
                                while (true) {
                                    val read = input.read(bytes)
                                    if (read < 0) break
                                    total += read
                                    // A single segment may not exceed 32 MiB.
                                    require(total <= 32 * 1024 * 1024) { "Слишком большой сегмент для буфера" }
                                    sink.write(bytes, 0, read)
                                }
                            }
                        }
                        // The file is registered only after a complete download; on failure the
                        // partial file is deleted instead.
                        created[requested] = System.currentTimeMillis(); files[requested] = destination
                    } catch (e: Exception) {
                        destination.delete()
                        throw e
                    } finally {
                        release(source)
                    }
                }
                destination
            }
        }
        // Updating the modification time marks the segment as recently used, so cleanup() keeps
        // it.
        file.setLastModified(System.currentTimeMillis())
        val rangeValue = headers["range"]
        val parts = rangeValue?.removePrefix("bytes=")?.split(*charArrayOf())
        val start = parts?.getOrNull(0)?.toLongOrNull() ?: 0L
        // The end is clamped to the last byte; for a 1000-byte file with no end given it becomes
        // 999, and an empty file fails the next check.
        val end = (parts?.getOrNull(1)?.toLongOrNull() ?: file.length() - 1).coerceAtMost(file.length() - 1)
        require(start in 0..end) { "Некорректный диапазон сегмента" }
        val status = if (rangeValue == null) "" else "206 Partial Content"
        val contentRange = if (rangeValue == null) "" else "Content-Range: bytes $start-$end/${file.length()}\r\n"
        // For start 100 and end 999, 900 bytes are announced and sent.
        var remaining = end - start + 1
        output.write(("HTTP/1.1 $status\r\nContent-Type: application/octet-stream\r\nContent-Length: $remaining\r\n$contentRange" + "Connection: close\r\n\r\n").toByteArray())
        RandomAccessFile(file, "").use { reader -> reader.seek(start)
            val buffer = ByteArray(32 * 1024)
            while (remaining > 0) {
                val read = reader.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                // If the file is shorter than announced, sending stops early.
                if (read < 0) break
                output.write(buffer, 0, read); remaining -= read
            }
        }
    }

    /**
     * Deletes segments that finished downloading more than 210 s ago and have not been served in
     * the last 45 s.
     */
    private fun cleanup() {
        val now = System.currentTimeMillis()
        files.forEach { (key, file) ->
            val start = created[key] ?: now
            if (now - start > 210_000L && now - file.lastModified() > 45_000L) {
                val lock = locks.computeIfAbsent(key) { Any() }
                synchronized(lock) {
                    // Повторная проверка времени доступа под блокировкой сегмента.
                    if (now - file.lastModified() > 45_000L) {
                        files.remove(key)
                        created.remove(key)
                        file.delete()
                    }
                }
            }
        }
    }

    override fun close() {
        // Only the first call has any effect.
        if (!stopped.compareAndSet(false, true)) return
        // Closing the server socket ends the accept loop, closing client sockets and connections
        // unblocks their I/O, and shutdownNow() interrupts the pool threads.
        runCatching { server.close() }
        sockets.forEach { runCatching { it.close() } }
        connections.forEach { it.disconnect() }
        clients.shutdownNow()
        // Каталог удаляется в фоне после остановки клиентских потоков.
        thread(name = "a4-buffer-cleanup", isDaemon = true) {
            // The directory is deleted after at most three seconds, whether or not the client
            // threads have stopped.
            clients.awaitTermination(3, TimeUnit.SECONDS)
            root.deleteRecursively()
        }
    }
}
