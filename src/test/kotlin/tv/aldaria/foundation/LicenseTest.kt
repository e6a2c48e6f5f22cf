/*
 * Runs the access gate, the licence screen and the update check against StubServer, where each
 * path ends in a refusal. The gate shows the site-key mismatch, fails a retry with a connection
 * error while the stub is down, and reaches the Yula and exit callbacks. A licence file, oversized
 * or non-JSON files and a LAN-posted licence all reach the verifier and get distinct refusals. The
 * update check throws GeneralSecurityException, and the updates screen shows the same message.
 * StubServer is shared state, so the gate test restarts it in a finally block.
 */
package tv.aldaria.foundation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.GeneralSecurityException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import tv.aldaria.foundation.ui.A4LicenseScreen
import tv.aldaria.foundation.ui.AppUpdates
import tv.aldaria.foundation.ui.LicenseTransferListener
import tv.aldaria.foundation.ui.LicenseTransferServer
import tv.aldaria.foundation.ui.SiteAccess
import tv.aldaria.foundation.ui.SiteAccessGate
import tv.aldaria.foundation.ui.UpdatesScreen
import tv.aldaria.foundation.ui.applyTransfer
import tv.aldaria.foundation.ui.pickLicense

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs prepareDevice with the application context before each test.
     */
    @Before
    fun device() = prepareDevice(context)

    /**
     * Answers come over the network, so this waits up to 20 s and matches substrings.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun gateShowsTheRefusalRetriesAndLeadsToYulaAndExit() {
        var yula = false
        var exit = false
        SiteAccess.start(context)
        // As MainActivity does on start: an earlier activity's stop left the checks paused.
        SiteAccess.foreground()
        compose.setContent { SiteAccessGate(onExit = { exit = true }, onYula = { yula = true }) }
        waitForText("Ключ сайта не совпадает с ключом приложения")
        // With the stub down the retry cannot connect. The finally block restarts it even if the
        // wait fails, because later tests need it running.
        StubServer.stop()
        try {
            compose.onNodeWithText("Повторить проверку").performScrollTo().performClick()
            waitForText("Нет соединения с сайтом")
        } finally {
            StubServer.start()
        }
        compose.onNodeWithText("Юла! · Бесплатный пульт для ТВ").performScrollTo().performClick()
        compose.onNodeWithText("Закрыть приложение").performScrollTo().performClick()
        // Both callbacks must have fired, one from each button.
        assertTrue(yula && exit)
    }

    @Test
    fun licenceFileAndLanTransferReachTheVerifierAndAreRefused() {
        compose.setContent { A4LicenseScreen(onBack = {}) }
        // Four groups of four digits or capital letters joined by hyphens, for example
        // "AB12-CD34-EF56-GH78".
        val code = Regex("^[0-9A-Z]{4}(-[0-9A-Z]{4}){3}$")
        // Matches a node if any of its text entries is a whole installation code.
        val installationCode = SemanticsMatcher("installation code") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { code.matches(it.text) }
        }
        // The file is picked only once the screen shows an installation code.
        compose.waitUntil(20_000) { compose.onAllNodes(installationCode).fetchSemanticsNodes().isNotEmpty() }
        // A JSON object with payload and signature fields. The expected refusal is about the
        // missing publisher key.
        val signed = """{"payload":"eyJ2ZXJzaW9uIjoyfQ==","signature":"AAAA"}"""
        val file = File(context.cacheDir, "licence.json").apply { writeText(signed) }
        compose.onNodeWithText("Открыть файл лицензии").performScrollTo().performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitForText("Лицензия не принята: Ключ издателя ещё не настроен. Это тестовая версия.")

        // A file too large, and one that is not JSON, each get their own error.
        val statuses = mutableListOf<String>()
        // 20,000 bytes of text, which the expected message refuses by size.
        File(context.cacheDir, "large.json").apply { writeText("x".repeat(20_000)) }.let { large ->
            runBlocking { pickLicense(context, Uri.fromFile(large), { statuses += it }, {}) }
        }
        File(context.cacheDir, "text.txt").apply { writeText("not a licence") }.let { text ->
            runBlocking { pickLicense(context, Uri.fromFile(text), { statuses += it }, {}) }
        }
        assertEquals("Лицензия не принята: Неверный размер файла лицензии", statuses[0])
        assertEquals("Лицензия не принята: Сайт вернул ответ неверного формата.", statuses[1])

        // A phone posts the file to the LAN transfer server; activating it reaches the verifier.
        val pending = mutableStateOf<String?>(null)
        val message = mutableStateOf<String?>(null)
        val epoch = AtomicLong(1)
        // Port 0 lets the system pick a free port, and the Unconfined scope runs the listener's
        // work on the calling thread.
        val server = LicenseTransferServer("127.0.0.1", 0, "CODE", LicenseTransferListener(CoroutineScope(Dispatchers.Unconfined), epoch, 1, pending, message))
        val post = URL(server.url("127.0.0.1")).openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.use { it.write(signed.toByteArray()) }
        assertEquals(200, post.responseCode)
        // The posted body ends up in `pending`.
        assertTrue(waitFor { pending.value == signed })
        var refused = ""
        // Activation gets the server through a supplier and reports the refusal through a
        // callback; the assert below expects the server to be closed afterwards.
        runBlocking { applyTransfer(context, signed, {}, { server }, { refused = it }, {}, {}) }
        assertTrue(refused.contains("Ключ издателя ещё не настроен"))
        assertTrue(server.isClosed)
    }

    @Test
    fun updateCheckFindsNothingThatVerifies() {
        // runCatching keeps the exception so its message can be looked for on screen.
        val failure = runCatching { runBlocking { AppUpdates.check(context) } }.exceptionOrNull()
        // The stand-in answered in the signed form; the app has no key to check it with.
        assertTrue(failure is GeneralSecurityException)
        compose.setContent { UpdatesScreen(onBack = {}) }
        compose.onNodeWithText("Проверить обновления").performClick()
        // Waits for the button label to return once the check finishes.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Проверить обновления")).fetchSemanticsNodes().isNotEmpty() }
        // The screen shows the same message the direct call threw.
        compose.onNodeWithText(failure!!.message!!, substring = true).assertExists()
    }
}
