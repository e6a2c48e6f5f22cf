/*
 * Launches the real MainActivity through ActivityScenario on a device without site access and
 * checks what is still allowed. At start only the access gate shows: the home page and the AI page
 * stay hidden, the "Юла!" link opens the phone-remote page, and the launch intent keeps its
 * extras. A YulaAction sent from a phone changes neither the page nor the query. restartStores
 * runs after each test.
 */
package tv.aldaria.foundation

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.aldaria.foundation.ui.DeviceKind
import tv.aldaria.foundation.ui.DeviceMode
import tv.aldaria.foundation.ui.YulaAction

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After fun leave() = restartStores()

    @Test
    fun startsAtTheAccessGateWithYulaReachableAndKeepsTheExtras() {
        prepareDevice(context)
        // The device kind is stored before launch.
        DeviceMode.set(context, DeviceKind.TV)
        // The package's launcher intent, with a search extra and a reminder extra added.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .putExtra("ai_search", "комедии").putExtra("epg_reminder_id", "r1")
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.waitUntil(20_000) {
                compose.onAllNodes(hasText("Ключ сайта не совпадает", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            // Without access nothing but the gate: no home, no AI page for the search extra.
            compose.onAllNodes(hasText("Настройки")).fetchSemanticsNodes().let { assertEquals(0, it.size) }
            compose.onNodeWithText("Юла! · Бесплатный пульт для ТВ").performScrollTo().performClick()
            // The phone-remote page ("Телефон как пульт") opens from the gate.
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("Телефон как пульт")).fetchSemanticsNodes().isNotEmpty()
            }
            // Both extras are still on the activity's intent after the gate and the navigation.
            scenario.onActivity { activity ->
                assertEquals("комедии", activity.intent.getStringExtra("ai_search"))
                assertEquals("r1", activity.intent.getStringExtra("epg_reminder_id"))
            }
        }
    }

    @Test
    fun phoneActionsAreDroppedWhileAccessIsMissing() {
        prepareDevice(context)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val page = mutableStateOf(AppPage.HOME)
                val query = mutableStateOf("")
                // Built with the page and query states it could change; the other states start at
                // null, "" or 0.
                val collector = YulaActionCollector(
                    activity, page, mutableStateOf(null), mutableStateOf(""), mutableStateOf(null), query, mutableIntStateOf(0),
                )
                // An AI action with a query, sent while access is missing.
                runBlocking { collector.emit(YulaAction(page = "AI", query = "новости")) }
                assertEquals(AppPage.HOME, page.value)
                assertEquals("", query.value)
            }
        }
    }
}
