/*
 * Performs GET and form-encoded POST requests off the caller's thread and returns the decoded body
 * to a suspending caller. Both public calls go through request, which builds an HttpURLConnection
 * and runs the blocking exchange as a FutureTask on a small shared pool. The outcome is bridged
 * into a cancellable coroutine. Cancellation, timeout and pool rejection each disconnect the
 * connection.
 */
package tv.aldaria.foundation.ui

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

object CinemaProviderHttp {
    /**
     * At most three requests run at once and six more can wait, so a tenth concurrent request is
     * rejected. Idle threads, core ones included, exit after 30 seconds, and they are daemon
     * threads.
     */
    private val workers = ThreadPoolExecutor(
        3, 3, 30L, TimeUnit.SECONDS,
        ArrayBlockingQueue(6)
    ) { task -> Thread(task, "cinema-provider").apply { isDaemon = true } }
        .apply { allowCoreThreadTimeOut(true) }

    /**
     * The default limit is 2 * 1024 * 1024 = 2,097,152 and is handed to readLimited.
     */
    suspend fun get(address: String, limit: Int = 2 * 1024 * 1024): String =
        request(address, limit, body = null)

    suspend fun postForm(address: String, fields: Map<String, String>): String {
        val body = fields.entries.joinToString("&") {
            NightCatalogCore.encode(it.key) + "=" + NightCatalogCore.encode(it.value)
        }.toByteArray(Charsets.UTF_8)
        return request(address, 2 * 1024 * 1024, body = body)
    }

    private suspend fun request(
        address: String, limit: Int, body: ByteArray?
    ): String = withTimeout(25_000L) {
        suspendCancellableCoroutine { continuation ->
            val connection = (URL(cinemaUrl(address)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 7_000
                readTimeout = 18_000
                // Redirects are not followed, so a 3xx status falls into the non-2xx branch and
                // becomes a CinemaHttpException.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json, audio/x-mpegurl, text/plain")
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("User-Agent", "FOUNDATION-TV (https://foundation.example/)")
            }
            // Blocking I/O runs on the worker pool; the connection is always released afterwards.
            val task = FutureTask<Unit> {
                try {
                    // A task cancelled while still queued skips all network work.
                    if (!continuation.isActive) return@FutureTask
                    if (body != null) {
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty(
                            "Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8"
                        )
                        // The declared length is the UTF-8 byte count of the form, not its
                        // character count.
                        connection.setFixedLengthStreamingMode(body.size)
                        connection.outputStream.use { it.write(body) }
                    }
                    val status = connection.responseCode
                    if (status !in 200..299) throw CinemaHttpException(status)
                    val response = connection.inputStream.use {
                        decodePlaylistBytes(readLimited(it, limit))
                    }
                    continuation.resume(response)
                } catch (error: Exception) {
                    // Failures that arrive after cancellation are dropped instead of resuming a
                    // continuation that has already finished.
                    if (continuation.isActive) continuation.resumeWithException(error)
                } finally {
                    connection.disconnect()
                }
            }
            continuation.invokeOnCancellation {
                connection.disconnect()
                // Disconnecting first unblocks a read in progress, and removing the task frees its
                // queue slot.
                task.cancel(true)
                workers.remove(task)
            }
            try {
                workers.execute(task)
            } catch (rejected: RejectedExecutionException) {
                connection.disconnect()
                continuation.resumeWithException(
                    IOException("Источники заняты. Повторите запрос.", rejected)
                )
            }
        }
    }
}
