/*
 * Picks private IPv4 addresses on Wi-Fi or Ethernet networks that are not VPNs, starts a
 * LicenseTransferServer on one of them, and fetches its page over that same Network to check that
 * the body contains the code. When an address fails, its server is closed and cleared from holder
 * before the next address is tried. The first address that passes is returned with its URL.
 * licenseLanFingerprint applies the same network filter and builds a string that changes when
 * those networks, interfaces or addresses change.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.BindException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Proxy
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

/**
 * Выбирает домашний IPv4 (Wi-Fi/Ethernet), поднимает на нём сервер передачи
 * лицензии и проверяет, что его страница доступна. Возвращает сервер и ссылку.
 */
fun startLicenseLan(
    c: Context, code: String,
    listener: LicenseTransferServer.Listener,
    holder: AtomicReference<LicenseTransferServer?>,
): Pair<LicenseTransferServer, List<String>> {
    val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Только реально «своя» IPv4: Wi-Fi/Ethernet (не cellular/VPN),
    // active network — первым.
    val candidates = cm.allNetworks.mapNotNull { n ->
        val caps = cm.getNetworkCapabilities(n) ?: return@mapNotNull null
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return@mapNotNull null
        n
    }.sortedBy { if (it == cm.activeNetwork) 0 else 1 }
    // Because the active network was sorted first, its addresses are tried first. distinctBy keeps
    // only the first network for an address they share, and take(4) caps the attempts at four
    // addresses.
    val hits = candidates.flatMap { n ->
        (cm.getLinkProperties(n)?.linkAddresses ?: emptyList()).mapNotNull { la ->
            val a = la.address as? Inet4Address ?: return@mapNotNull null
            if (a.isLoopbackAddress || !a.isSiteLocalAddress) return@mapNotNull null
            n to (a.hostAddress ?: return@mapNotNull null)
        }
    }.distinctBy { it.second }.take(4)

    // Throws IllegalArgumentException before any server is started.
    require(hits.isNotEmpty()) { "Не найден адрес домашней сети. Подключите ТВ к Wi-Fi или Ethernet." }

    // Self-проверка: поднимаем свой listener и достаём свою страницу
    // по выбранному адресу через эту же Network. Если не вышло
    // — пробуем следующий адрес.
    var lastErr: Throwable? = null
    for ((network, ip) in hits) {
        var s: LicenseTransferServer? = null
        try {
            // Перебираем порты: если порт занят (BindException), берём
            // следующий; 0 — любой свободный.
            val portsToTry = listOf(8080, 8081, 8082, 0)
            var ex: BindException? = null
            // break stops at the first port that binds. If all four ports throw BindException, s
            // stays null and the next line throws with the last BindException as its cause.
            for (p in portsToTry) {
                try { s = LicenseTransferServer(ip, p, code, listener); break }
                catch (e: BindException) { ex = e }
            }
            s ?: throw IllegalStateException("Не удалось открыть порт обменника", ex)
            // holder exposes the server while the probe runs. After a failure it is cleared only
            // if it still holds this server.
            holder.set(s)

            val testUrl = s.url(ip)
            // The request goes over this Network rather than the default one, and no proxy is
            // used.
            val conn = network.openConnection(URL(testUrl), Proxy.NO_PROXY) as HttpURLConnection
            try {
                conn.connectTimeout = 3_000
                conn.readTimeout = 3_000
                conn.setRequestProperty("X-A4-Probe", "1")
                require(conn.responseCode == 200) { "Страница передачи недоступна" }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                require(body.contains(code)) { "Ошибка проверки страницы передачи" }
            } finally { conn.disconnect() }

            return s to listOf(testUrl)
        } catch (e: Exception) {
            // Any failure lands here, including a bind error, a timeout, a non-200 status or a
            // missing code. The last one becomes the cause of the final exception.
            lastErr = e
        }
        // этот адрес не прошёл — поднятый listener закрываем, пробуем следующий
        s?.close()
        holder.compareAndSet(s, null)
    }
    // Reached only when every address failed, so lastErr is set.
    throw IllegalStateException(
        "Приёмник не прошёл проверку сети: ${lastErr?.message}. Проверьте VPN и домашнюю сеть.",
        lastErr,
    )
}

fun licenseLanFingerprint(c: Context): String {
    val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return cm.allNetworks
        .mapNotNull { n ->
            val caps = cm.getNetworkCapabilities(n) ?: return@mapNotNull null
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return@mapNotNull null
            n
        }
        .sortedBy { if (it == cm.activeNetwork) 0 else 1 }
        .joinToString(";") { n ->
            val lp = cm.getLinkProperties(n)
            // Each entry reads "network:interface:addresses", and entries are joined by ";". A
            // network without LinkProperties contributes only "network:".
            val links = lp?.let { "${it.interfaceName}:${it.linkAddresses.joinToString(",") { a -> a.toString() }}" }
            "${n}:${links ?: ""}"
        }
}
