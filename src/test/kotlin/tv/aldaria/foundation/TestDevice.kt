package tv.aldaria.foundation

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf
import stubs.DeviceKeyStore
import stubs.StubServer
import tv.aldaria.foundation.ui.AppAppearance
import tv.aldaria.foundation.ui.DeviceMode
import tv.aldaria.foundation.ui.TileFocusAppearance

/** What a real device has and Robolectric does not: an Android ID, a signed package, a key store; and the stand-ins. */
fun prepareDevice(context: Context) {
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f2c8e61a7d94b03")
    val signing = SigningInfo()
    shadowOf(signing).setSignatures(arrayOf(Signature("308201a2308201")))
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signing
    DeviceKeyStore.install()
    StubServer.start()
}

/**
 * What a new process does: the stores that keep a choice in memory load it from preferences again.
 * Tests that make a choice call it at their end, so that the next test starts as a new install.
 */
fun restartStores() = listOf(DeviceMode, AppAppearance, TileFocusAppearance).forEach {
    it.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(it, null)
}

/** Polls [condition] for up to [millis], letting the main looper run. */
fun waitFor(millis: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        if (condition()) return true
        Thread.sleep(50)
    }
    return condition()
}

/** A test HTTP server on the stand-ins' loopback address: [route] answers a request's path, null for 404. */
fun localServer(requests: MutableList<String>? = null, route: (String) -> ByteArray?): HttpServer =
    HttpServer.create(InetSocketAddress(System.getProperty("stubs.address", "127.0.0.1"), 0), 16).apply {
        createContext("/") { exchange ->
            requests?.add(exchange.requestURI.toString())
            val body = route(exchange.requestURI.path)
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
