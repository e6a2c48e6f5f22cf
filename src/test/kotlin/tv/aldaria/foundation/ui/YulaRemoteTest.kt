// In the package of YulaServer: its loopback constructor is package-private (for tests on this machine).
package tv.aldaria.foundation.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.aldaria.foundation.waitFor

/** The TV's local server and the phone side (in-app client and a plain HTTP client) over this machine's loopback. */
@RunWith(RobolectricTestRunner::class)
class YulaRemoteTest {
    @get:Rule val compose = createComposeRule()
    /**
     * The loopback address the server binds to. The stubs.address property can override it.
     */
    private val address = System.getProperty("stubs.address", "127.0.0.1")
    /**
     * Listener callbacks append here on the server side while the test thread reads, hence a
     * copy-on-write list.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Each command reply is "ТВ: " plus the parsed kind, so tests can read the parse result back
     * over HTTP.
     */
    private val server = YulaServer(address, object : YulaServer.Listener {
        override fun command(query: String) = "ТВ: ${yulaVoiceCommand(query).kind}".also { events += "command $query" }
        override fun pairing(address: String) { events += "pairing" }
        override fun connected() { events += "connected" }
        override fun closed() { events += "closed" }
    }, { System.nanoTime() }, true)

    @After
    fun close() = server.close()

    /**
     * Returns the status with the body. From 400 up, the body is read from errorStream, because
     * HttpURLConnection's inputStream throws on error statuses. A null stream gives "".
     */
    private fun post(path: String, body: String = "", session: String? = null): Pair<Int, String> {
        val connection = URL(server.url() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        session?.let { connection.setRequestProperty("X-Yula-Session", it) }
        connection.outputStream.use { it.write(body.toByteArray()) }
        val code = connection.responseCode
        return code to ((if (code < 400) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) } ?: "")
    }

    /**
     * pair waits for the TV's approval, so it runs on the IO dispatcher. Meanwhile this thread
     * waits for the pairing event, approves, then awaits the reply.
     */
    private fun pairedClient(): YulaClient = runBlocking {
        val client = YulaClient(server.url(), allowLoopbackForTests = true)
        val pairing = async(Dispatchers.IO) { client.pair() }
        assertTrue(waitFor { "pairing" in events })
        server.approve()
        assertEquals("Телефон подключён", pairing.await())
        client
    }

    @Test
    fun phonePairsOnceTheTvApprovesAndItsCommandsReachTheTv() = runBlocking {
        val client = pairedClient()
        assertTrue("connected" in events)
        assertEquals("ТВ: VOLUME_UP", client.command("громче"))
        // A list of candidate phrases still yields one reply, here parsed as a channel command.
        assertEquals("ТВ: CHANNEL", client.commandCandidates(listOf("Юла, включи Матч ТВ")))
        assertTrue("command Юла, включи Матч ТВ" in events)
    }

    @Test
    fun keepAliveThenDisconnectClosesTheTvSide() = runBlocking {
        val client = pairedClient()
        client.ping()
        YulaPhoneSession.attach(client)
        // Disconnecting the attached client has to close the TV side and clear the shared session,
        // leaving the reconnect message as status.
        disconnectYula(client, mutableStateOf(false), mutableStateOf(""))
        assertTrue(waitFor { "closed" in events && server.isClosed })
        assertEquals(null, YulaPhoneSession.client.value)
        assertEquals("Сеанс завершён. Подключитесь заново.", YulaPhoneSession.status.value)
    }

    @Test
    fun wrongPairingCodeSessionOrSecondPhoneIsRefused() {
        // server.url() ends in a 48-character pairing code. A different code of the same length
        // gets 404.
        val wrongPair = URL(server.url().dropLast(48) + "0".repeat(48)).openConnection() as HttpURLConnection
        assertEquals(404, wrongPair.responseCode)
        // Before approval /pair answers 202. After approval, the same request returns the session
        // string.
        assertEquals(202, post("/pair").first)
        assertEquals(403 to "Session", post("/command", "id=a1&q=меню", session = "f".repeat(48)))
        server.approve()
        val session = post("/pair").second
        var reply = post("/command", "id=a2&q=меню", session)
        // 202 means the command is still pending. The same id is resent every 50 ms, up to 100
        // times (about 5 s), until it is answered.
        repeat(100) { if (reply.first == 202) { Thread.sleep(50); reply = post("/command", "id=a2&q=меню", session) } }
        assertEquals(200 to "ТВ: MENU", reply)
        // An empty q is refused with 400 and the word Command.
        assertEquals(400 to "Command", post("/command", "id=a3&q=", session))
    }

    @Test
    fun phonePageIsTheOneWhoseStatusLineUpdates() {
        val page = URL(server.url()).openConnection() as HttpURLConnection
        val html = page.inputStream.use { String(it.readBytes()) }
        assertEquals(200, page.responseCode)
        assertTrue(html.contains("statusEl.textContent=r.text"))
        assertTrue(!html.contains(",status=document.getElementById"))
    }

    @Test
    fun hostStartsOnlyWithAccessAndItsQrCarriesTheAddress() {
        compose.setContent { A4YulaScreen(onBack = {}, allowHost = true) }
        compose.onNodeWithText("Показать QR для телефона").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Активируйте приложение").fetchSemanticsNodes().isNotEmpty() }
        // Without activation the host stays STOPPED, even with allowHost true.
        assertEquals(YulaHostPhase.STOPPED, YulaHub.hostState.value.phase)
        // The QR is drawn from the server's URL apart from the host phase. The pixel read below
        // takes it to be 256 × 256.
        val qr = checkNotNull(createQrBitmap(mutableStateOf(server.url())))
        val pixels = IntArray(256 * 256).also { qr.getPixels(it, 0, 256, 0, 0, 256, 256) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(256, 256, pixels))))
        assertEquals(server.url(), decoded.text)
    }

    @Test
    fun phoneRemoteOnTheYulaPageSendsKeysAndDisconnects() {
        compose.setContent { A4YulaScreen(onBack = {}, allowHost = false) }
        compose.onNodeWithText("активируйте приложение", substring = true).assertExists()
        // The page's own client takes only a home-network address, not this machine's loopback.
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        // The URL is entered through the clipboard and the field's paste button.
        clipboard.setPrimaryClip(ClipData.newPlainText("", server.url()))
        compose.onNodeWithText("Нажмите OK для ввода").performClick()
        compose.onNodeWithText("Вставить").performScrollTo().performClick()
        compose.onNodeWithText("Готово").performScrollTo().performClick()
        compose.onNodeWithText("Подключиться к ТВ").performScrollTo().performClick()
        // The page's own client refuses this loopback URL, so a client paired directly is attached
        // instead.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Нужен адрес домашней сети").fetchSemanticsNodes().isNotEmpty() }
        YulaPhoneSession.attach(pairedClient())
        compose.onNodeWithText("+ Звук").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ТВ: VOLUME_UP").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Отключить пульт").performScrollTo().performClick()
        compose.waitUntil(10_000) { server.isClosed && compose.onAllNodesWithText("Пульт отключён").fetchSemanticsNodes().isNotEmpty() }
    }
}
