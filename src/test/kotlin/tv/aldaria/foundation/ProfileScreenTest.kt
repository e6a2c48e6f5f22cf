/*
 * Opens the profile screen and goes through its achievements tab, avatar choice and switches
 * between profiles. The woman avatar is stored for the adult profile. Entering the child profile
 * with no PIN creates one by typing it twice. Going back to the adult profile needs that PIN: a
 * wrong one leaves the child profile active, and the right one switches it back.
 */
package tv.aldaria.foundation

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.aldaria.foundation.ui.A4ProfileScreen
import tv.aldaria.foundation.ui.AiProfiles
import tv.aldaria.foundation.ui.ProfileAppearance
import tv.aldaria.foundation.ui.ViewerKind

/** The profile page: tabs, avatar choice, and the child profile closed behind the adult PIN. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun childProfileIsLeftOnlyWithTheAdultPin() {
        // The host activity is the context for both prepareDevice and the store reads, so they see
        // the same stored values.
        val context = compose.activity
        prepareDevice(context)
        compose.setContent { A4ProfileScreen {} }
        compose.onNodeWithText("Мои достижения").performClick()
        compose.onNodeWithText("Коллекция АРТУРЫ4").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Женщина").performScrollTo().performClick()
        // The avatar choice is stored for the adult profile (child = false).
        assertTrue(ProfileAppearance.female(context, child = false))
        // Types a PIN into the dialog's field and confirms it.
        fun enter(pin: String) {
            compose.onNodeWithText("PIN").performTextInput(pin)
            compose.onNodeWithText("OK").performClick()
        }
        // Entering the child profile with no PIN yet sets one first.
        compose.onNodeWithText(ViewerKind.CHILD.title).performScrollTo().performClick()
        // The first entry sets the PIN and the second confirms it.
        enter("2580"); enter("2580")
        compose.waitForIdle()
        assertEquals(ViewerKind.CHILD, AiProfiles.active(context))
        compose.onNodeWithText(ViewerKind.ADULT.title).performScrollTo().performClick()
        enter("0000")
        // The error shows while AiProfiles still reports the child profile.
        compose.onNodeWithText("Неверный PIN").assertIsDisplayed()
        assertEquals(ViewerKind.CHILD, AiProfiles.active(context))
        enter("2580")
        compose.waitForIdle()
        assertEquals(ViewerKind.ADULT, AiProfiles.active(context))
    }
}
