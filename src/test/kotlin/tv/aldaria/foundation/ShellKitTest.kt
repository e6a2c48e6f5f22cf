/*
 * Tests shell pieces inside a plain ComponentActivity: the first-start device choice, the
 * on-screen keyboard of A4TextInput, PinDialog creating and checking a PIN, and the appearance
 * choices that Artury4Theme reads. restartStores runs before and after every test, so no stored
 * choice carries over between tests. Tests that call it again mid-test show that a choice stays
 * the same after it.
 */
package tv.aldaria.foundation

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.aldaria.foundation.ui.A4TextInput
import tv.aldaria.foundation.ui.AppAppearance
import tv.aldaria.foundation.ui.AppColorScheme
import tv.aldaria.foundation.ui.Artury4Theme
import tv.aldaria.foundation.ui.ChannelLibrary
import tv.aldaria.foundation.ui.DeviceKind
import tv.aldaria.foundation.ui.DeviceMode
import tv.aldaria.foundation.ui.DeviceSetupGate
import tv.aldaria.foundation.ui.DeviceSurface
import tv.aldaria.foundation.ui.PinDialog
import tv.aldaria.foundation.ui.TileFocusAppearance
import tv.aldaria.foundation.ui.TileFocusStyle
import tv.aldaria.foundation.ui.touchDevice
import tv.aldaria.foundation.ui.touchUi

/** The shell's jobs in a plain host activity: device choice, text input, PIN, appearance. */
@RunWith(RobolectricTestRunner::class)
class ShellKitTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, so each read gets the rule's current activity.
     */
    private val context: Context get() = compose.activity

    @Before fun freshProcess() = restartStores()

    @After fun leave() = restartStores()

    @Test
    fun firstStartAsksForTheDeviceAndKeepsTheChoice() {
        // On first start the gate asks for the device type. Once a type is chosen the content
        // shows, and it prints which input mode touchUi() reports.
        compose.setContent { DeviceSetupGate { DeviceSurface { Text(if (touchUi()) "touch" else "remote") } } }
        compose.onNodeWithText("На каком устройстве вы смотрите?").assertIsDisplayed()
        compose.onNodeWithText("Телефон").performScrollTo().performClick()
        compose.onNodeWithText("touch").assertIsDisplayed()
        // The stored kind and touchDevice are read only after this call, so they must still hold
        // after it.
        restartStores()
        assertEquals(DeviceKind.PHONE, DeviceMode.selected(context))
        assertTrue(touchDevice(context))
    }

    @Test
    fun keyboardTypesErasesAndHandsTheTextBack() {
        compose.setContent {
            var value by remember { mutableStateOf("") }
            A4TextInput(value, { value = it })
            Text("value=$value")
        }
        compose.onNodeWithText("Нажмите OK для ввода").performClick()
        // Switches the keyboard layout from Russian letters to English ones.
        compose.onNodeWithText("РУ → EN").performClick()
        // Typing CATS and then one backspace leaves CAT.
        listOf("C", "A", "T", "S", "⌫").forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
        compose.onNodeWithText("Готово").performScrollTo().performClick()
        compose.onNodeWithText("value=CAT").assertIsDisplayed()
        // "Готово" closes the keyboard, and the typed value goes back through the callback.
        compose.onNodeWithText("Готово").assertDoesNotExist()
    }

    @Test
    fun pinIsCreatedTwiceThenAWrongPinIsRefused() {
        val library = ChannelLibrary(context)
        // Counts successful PIN checks, whichever dialog made them.
        var verified by mutableStateOf(0)
        var creating by mutableStateOf(true)
        compose.setContent {
            // The creating dialog shows first; its success swaps in a verify-only dialog, which
            // reuses the same field and OK labels.
            if (creating) PinDialog(library, createIfMissing = true, title = "Новый PIN", onDismiss = {}) { verified++; creating = false }
            else PinDialog(library, title = "PIN взрослого", onDismiss = {}) { verified++ }
        }
        fun enter(pin: String) {
            compose.onNodeWithText("PIN").performTextInput(pin)
            compose.onNodeWithText("OK").performClick()
        }
        // Set, then confirm.
        enter("4812"); enter("4812")
        compose.waitForIdle()
        assertEquals(1, verified)
        assertTrue(library.hasPin() && library.verify("4812"))
        // A wrong PIN shows an error and leaves the count at 1.
        enter("1111")
        compose.onNodeWithText("Неверный PIN").assertIsDisplayed()
        assertEquals(1, verified)
        enter("4812")
        compose.waitForIdle()
        assertEquals(2, verified)
    }

    @Test
    fun appearanceChoicesAreKeptAndReadByTheTheme() {
        // Both choices are stored before the theme is composed.
        AppAppearance.set(context, AppColorScheme.GRAPHITE)
        TileFocusAppearance.set(context, TileFocusStyle.TEAL)
        var background = Color.Unspecified
        var primary = Color.Unspecified
        compose.setContent { Artury4Theme { background = MaterialTheme.colorScheme.background; primary = MaterialTheme.colorScheme.primary } }
        compose.waitForIdle()
        // The background value asserted for GRAPHITE, and the focus style's edge colour as
        // primary.
        assertEquals(Color(0xFF080D17), background)
        assertEquals(TileFocusStyle.TEAL.edge, primary)
        // Changed after composition; the theme picks it up on recomposition, so the captured
        // background changes.
        compose.runOnIdle { AppAppearance.set(context, AppColorScheme.NIGHT) }
        compose.waitForIdle()
        assertEquals(Color(0xFF0D1119), background)
        restartStores()
        // Both choices can still be read after restartStores.
        assertEquals(AppColorScheme.NIGHT, AppAppearance.state(context).value)
        assertEquals(TileFocusStyle.TEAL, TileFocusAppearance.state(context).value)
    }
}
