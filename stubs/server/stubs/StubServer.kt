// Stand-in for the outside hosts that the app calls, which these machines can't reach (see README, "Stand-ins").
// One HTTPS server (port 443) and one plain HTTP server (port 80) on this machine answer every host named in
// stubs/hosts; each stand-in registers its host names with a handler. Tests and the start command call start().
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    class Request(val method: String, val host: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray) {
        val text: String get() = String(body, Charsets.UTF_8)
    }

    class Response(val status: Int = 200, val body: ByteArray = ByteArray(0), val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap()) {
        constructor(status: Int, text: String, type: String = "application/json; charset=utf-8") : this(status, text.toByteArray(), type)
    }

    private val handlers = ConcurrentHashMap<String, (Request) -> Response>()
    private var servers: List<HttpServer> = emptyList()

    /** Answers [names] (host names of stubs/hosts) with [handler]. */
    fun host(vararg names: String, handler: (Request) -> Response) {
        names.forEach { handlers[it.lowercase()] = handler }
    }

    @Synchronized
    fun start() {
        if (servers.isNotEmpty()) return
        // Each stand-in registers its hosts here.
        SpeechStubs.register()
        LicenseStubs.register()
        AiStubs.register()
        TorrServerStubs.register()
        CinemaStubs.register()
        val address = System.getProperty("stubs.address", "127.0.0.1")
        val https = HttpsServer.create(InetSocketAddress(address, 443), 64)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        val http = HttpServer.create(InetSocketAddress(address, 80), 64)
        servers = listOf(https, http)
        servers.forEach {
            it.createContext("/") { exchange -> serve(exchange) }
            it.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            it.start()
        }
    }

    @Synchronized
    fun stop() {
        servers.forEach { it.stop(0) }
        servers = emptyList()
    }

    private fun sslContext(): SSLContext {
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("JKS")
        // Needs the stubs.keystore system property to name a JKS file; when it is unset, File
        // receives null and start() fails.
        File(System.getProperty("stubs.keystore")).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun serve(exchange: HttpExchange) {
        exchange.use {
            val host = (it.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
            val uri = it.requestURI
            val query = (uri.rawQuery ?: "").split('&').filter { part -> part.isNotEmpty() }.associate { part ->
                URLDecoder.decode(part.substringBefore('='), "UTF-8") to URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
            }
            val headers = it.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
            val request = Request(it.requestMethod, host, uri.rawPath ?: "/", query, headers, it.requestBody.readBytes())
            // Unlike a real host, a name with no handler gets a plain-text 404, and a handler that
            // throws gets a 500 carrying the exception text.
            val response = runCatching { handlers[host]?.invoke(request) ?: Response(404, "no stand-in for $host", "text/plain") }
                .getOrElse { e -> Response(500, e.toString(), "text/plain") }
            it.responseHeaders.add("Content-Type", response.type)
            response.headers.forEach { (k, v) -> it.responseHeaders.add(k, v) }
            // Length -1 tells the server to send no body, so a HEAD request or an empty response
            // never gets a chunked body.
            val length = if (it.requestMethod == "HEAD" || response.body.isEmpty()) -1L else response.body.size.toLong()
            it.sendResponseHeaders(response.status, length)
            if (length > 0) it.responseBody.write(response.body)
        }
    }
}
