/*
 * Drives the IPTV settings section through its EPG, decoder and category-look choices, checking
 * after each choice the store it writes. A guide source is added first by typed address through
 * the YulaInput handler and then by importing a local XMLTV file through the intercepted document
 * picker. Last, a decoder and a category colour scheme are picked, and A4IptvSettings and
 * CategoryAppearance are read back.
 */
package tv.aldaria.foundation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.aldaria.foundation.ui.A4IptvSettings
import tv.aldaria.foundation.ui.CategoryAppearance
import tv.aldaria.foundation.ui.CategoryColorScheme
import tv.aldaria.foundation.ui.EpgHub
import tv.aldaria.foundation.ui.IptvSettingsSection
import tv.aldaria.foundation.ui.YulaInput

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class IptvSettingsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Waits up to 10 s for the label and clicks its last match. Scrolling first is for options
     * lower down the settings list.
     */
    private fun click(text: String, scroll: Boolean = false) {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(text).onLast().apply { if (scroll) performScrollTo() }.performClick()
        rule.waitForIdle()
    }

    @Test
    fun epgSourcesByAddressAndXmltvFileThenDecoderAndCategoryLook() {
        rule.setContent { IptvSettingsSection() }
        click("Добавить EPG")
        click("Адрес XMLTV")
        rule.waitUntil(5_000) { YulaInput.handler != null }
        rule.runOnUiThread { YulaInput.handler!!("https://guide.example/epg.xml.gz") }
        click("Готово")
        click("Добавить")
        // Only EpgHub.sources is checked: the address must be recorded and marked manual.
        rule.waitUntil(5_000) { EpgHub.sources.value.any { it.url == "https://guide.example/epg.xml.gz" && it.manual } }

        // The smallest XMLTV document, a bare tv element, is enough for the import to list a
        // source.
        val file = File(context.cacheDir, "guide.xml").apply { writeText("<tv></tv>") }
        click("Добавить EPG")
        click("XMLTV / XMLTV.GZ")
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The imported file appears under a fixed label rather than its file name.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Импортированный XMLTV").fetchSemanticsNodes().isNotEmpty() }

        click(A4IptvSettings.Decoder.SOFTWARE.title, scroll = true)
        assertEquals(A4IptvSettings.Decoder.SOFTWARE, A4IptvSettings.decoder(context))
        click(CategoryColorScheme.STRICT.title, scroll = true)
        assertEquals(CategoryColorScheme.STRICT, CategoryAppearance.state(context).value)
    }
}
