/*
 * Talks to a TV remote service over plain HTTP on the home network. The constructor accepts only a
 * dotted-numeric site-local host (or loopback, for tests) with a 48-hex path. pair polls until the
 * TV returns a session token, and later requests send that token in a header. command polls with
 * one request id until it gets a final answer, and asks the TV to cancel if the coroutine is
 * cancelled. Every request goes through post, which runs blocking I/O on a small shared pool and
 * resumes the waiting coroutine.
 */
package tv.aldaria.foundation.ui

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Four daemon threads plus eight queued tasks; any further submission throws
 * RejectedExecutionException, which post reports as an IOException.
 */
private val yulaNetwork = ThreadPoolExecutor(
    4, 4, 0L, TimeUnit.SECONDS, ArrayBlockingQueue(8),
    ThreadFactory { Thread(it, "a4-yula-http").apply { isDaemon = true } },
)

/**
 * Only these two answer forms let commandCandidates move on to the next speech variant; any other
 * answer is final.
 */
internal fun yulaCanTrySpeechAlternative(answer: String): Boolean =
    answer == "Уточните команду" ||
        (answer.startsWith("Канал «") &&
            answer.contains("не найден среди доступных"))

class YulaClient(address: String, allowLoopbackForTests: Boolean = false) {
    private val base = URL(address.trim())
    // Set by pair on success and cleared by disconnect; post reads it once per request.
    @Volatile private var session = ""

    init {
        require(base.protocol == "http" && base.userInfo == null && base.query == null && base.ref == null &&
            Regex("""\d{1,3}(?:\.\d{1,3}){3}""").matches(base.host) &&
            base.port in 1..65535 && Regex("""/[a-f0-9]{48}""").matches(base.path)) { "Нужен полный QR-адрес пульта на ТВ" }
        val address = InetAddress.getByName(base.host)
        require(address.isSiteLocalAddress || (allowLoopbackForTests && address.isLoopbackAddress)) { "Нужен адрес домашней сети" }
    }

    suspend fun pair(): String = withTimeout(110_000) {
        while (true) {
            try {
                val (code, body) = post("/pair")
                // A 200 body must be a 48-hex token before it becomes the session; 202 means
                // pairing is still pending, so the loop retries every second until the 110-second
                // limit.
                if (code == 200) { require(body.matches(Regex("[a-f0-9]{48}"))); session = body; return@withTimeout "Телефон подключён" }
                if (code != 202) throw YulaSessionExpiredException()
            } catch (e: YulaSessionExpiredException) { throw e } catch (e: IOException) { currentCoroutineContext().ensureActive() }
            delay(1_000)
        }
        @Suppress("UNREACHABLE_CODE") ""
    }
    // 403 and 410 mean the session is gone; any other non-200 status is reported as a temporary
    // IOException.
    suspend fun ping() { require(session.isNotBlank()); val code = post("/ping").first; if (code == 403 || code == 410) throw YulaSessionExpiredException(); if (code != 200) throw IOException("Телевизор временно не отвечает") }
    // The session is cleared even when the request fails.
    suspend fun disconnect() { try { if (session.isNotBlank()) post("/disconnect") } finally { session = "" } }
    suspend fun commandCandidates(candidates: List<String>): String = withTimeout(30_000) {
        // Example: [" a ", "a", "", "b", "c", "d"] becomes [a, b, c].
        val values = candidates.mapNotNull { it.trim().takeIf(String::isNotBlank) }.distinct().take(3)
        require(values.isNotEmpty()) { "Речь не распознана" }
        var last = ""
        // Stops at the first answer that is not retryable; if all three are retryable, the last
        // answer is returned.
        for (value in values) { last = command(value); if (!yulaCanTrySpeechAlternative(last)) break }
        last
    }
    suspend fun command(text: String): String = withTimeout(25_000) {
        require(session.isNotBlank()) { "Сначала подключитесь" }
        // The same id is sent on every retry and in the cancel request.
        val id = UUID.randomUUID().toString(); val body = "id=$id&q=${URLEncoder.encode(text, "UTF-8")}"
        try {
            while (true) {
                try {
                    val (code, answer) = post("/command", body)
                    if (code == 200) return@withTimeout answer
                    if (code == 403 || code == 410) throw YulaSessionExpiredException()
                    // 202, 429 and 503 are retried after 400 ms; any other status returns its
                    // body, or a fallback text when the body is empty.
                    if (code != 202 && code != 429 && code != 503) return@withTimeout answer.ifBlank { "Не удалось выполнить команду" }
                } catch (e: YulaSessionExpiredException) { throw e } catch (e: IOException) { currentCoroutineContext().ensureActive() }
                delay(400)
            }
        } catch (e: CancellationException) {
            // Ask the TV to drop the pending command, best effort
            withContext(NonCancellable) { try { withTimeout(2_000) { post("/cancel", "id=$id") } } catch (ignored: Exception) { } }
            // Rethrown so the caller still sees the cancellation, including the 25-second timeout.
            throw e
        }
        @Suppress("UNREACHABLE_CODE") ""
    }

    private suspend fun post(path: String, body: String = ""): Pair<Int, String> = suspendCancellableCoroutine { cont ->
        val current = URL(base.toString() + path).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        // Captured before the task runs, so clearing the session later does not change this
        // request's header.
        val auth = session
        val task = FutureTask<Unit> {
            try {
                current.connectTimeout = 2500; current.readTimeout = 5000; current.instanceFollowRedirects = false
                current.requestMethod = "POST"; current.doOutput = true
                current.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                if (auth.isNotBlank()) current.setRequestProperty("X-Yula-Session", auth)
                val bytes = body.toByteArray(Charsets.UTF_8); current.setFixedLengthStreamingMode(bytes.size)
                current.outputStream.use { it.write(bytes) }
                val code = current.responseCode
                val answer = (if (code in 200..299) current.inputStream else current.errorStream)?.use { source ->
                    val output = ByteArrayOutputStream(); val buffer = ByteArray(512)
                    // Reading stops at 4096 bytes or once the coroutine is no longer active, so
                    // long or abandoned responses are cut short.
                    while (cont.isActive && output.size() < 4096) {
                        val read = source.read(buffer, 0, minOf(buffer.size, 4096 - output.size())); if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    output.toString(Charsets.UTF_8.name())
                }.orEmpty()
                // Both resume paths check isActive, so a cancelled coroutine is never resumed
                // twice; the connection is closed either way.
                if (cont.isActive) cont.resume(code to answer)
            } catch (e: Exception) { if (cont.isActive) cont.resumeWithException(e) }
            finally { current.disconnect() }
        }
        // On cancellation the task is interrupted, removed from the queue if it has not started,
        // and its connection is closed.
        cont.invokeOnCancellation { task.cancel(true); yulaNetwork.remove(task); current.disconnect() }
        // A full pool becomes an IOException, which pair and command treat like any network error
        // and retry.
        try { yulaNetwork.execute(task) } catch (e: RejectedExecutionException) { current.disconnect(); if (cont.isActive) cont.resumeWithException(IOException("Пульт занят", e)) }
    }
}
