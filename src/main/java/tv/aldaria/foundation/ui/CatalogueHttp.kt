/*
 * Fetches catalogue JSON on the IO dispatcher, only for URLs that pass catalogueHttpAllowed. A
 * semaphore caps concurrent requests, and a response must be 200, at most 1 MiB and a JSON object
 * before its text is returned.
 */
package tv.aldaria.foundation.ui

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal object CatalogueHttp {
    /**
     * At most three catalogue requests run at once; further callers suspend until a permit frees.
     */
    private val slots = Semaphore(3)

    suspend fun get(value: String): String = withContext(Dispatchers.IO) {
        require(catalogueHttpAllowed(value)) { "Адрес каталога не разрешён" }
        slots.withPermit {
            val connection = URL(value).openConnection() as HttpURLConnection
            try {
                // With redirects not followed, a 3xx answer fails the status check below instead
                // of reaching a host outside the allowed set.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 4_000
                connection.readTimeout = 6_000
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "ARTURY4-Catalog/110")
                require(connection.responseCode == HttpURLConnection.HTTP_OK) { "Каталог не ответил" }
                val body = connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val chunk = ByteArray(8192)
                    while (true) {
                        // Lets coroutine cancellation stop a slow download between chunks.
                        coroutineContext.ensureActive()
                        val read = input.read(chunk)
                        if (read < 0) break
                        // Caps the buffered body at 1,048,576 bytes.
                        require(output.size() + read <= 1_048_576) { "Ответ каталога слишком большой" }
                        output.write(chunk, 0, read)
                    }
                    output.toString(Charsets.UTF_8.name())
                }
                // Rejects bodies that are not a JSON object
                JSONObject(body)
                body
            } finally {
                // Runs after success and after any failed check alike.
                connection.disconnect()
            }
        }
    }
}
