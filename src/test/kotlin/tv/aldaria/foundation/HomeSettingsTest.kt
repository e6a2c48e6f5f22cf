/*
 * Drives the home and settings screens under Robolectric and checks where their controls lead. The
 * home test renders A4HomeScreen with callbacks that each append a tag to one list. It clicks
 * labels in a fixed order and compares the tags in that same order, then switches the profile to
 * CHILD to reach a child section. The settings test picks a colour scheme, a tile focus style and
 * a clock position, and reads each back from its state holder. It then logs a diagnostics event
 * and saves the journal by answering the started activity with a file address.
 */
package tv.aldaria.foundation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.aldaria.foundation.ui.A4HomeScreen
import tv.aldaria.foundation.ui.A4SettingsScreen
import tv.aldaria.foundation.ui.AiProfiles
import tv.aldaria.foundation.ui.AppAppearance
import tv.aldaria.foundation.ui.AppColorScheme
import tv.aldaria.foundation.ui.AppDiagnostics
import tv.aldaria.foundation.ui.CinemaShelf
import tv.aldaria.foundation.ui.ClockPosition
import tv.aldaria.foundation.ui.PlayerClockSettings
import tv.aldaria.foundation.ui.TileFocusAppearance
import tv.aldaria.foundation.ui.TileFocusStyle
import tv.aldaria.foundation.ui.ViewerKind

@RunWith(RobolectricTestRunner::class)
class HomeSettingsTest {
    /**
     * The ComponentActivity host gives compose.activity, which the journal export needs so the
     * test can capture and answer the activity it starts.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun homeCallbacksOpenTheirPagesAndChildSections() {
        // Tags are collected in call order, so the final assertion checks both which callbacks
        // fired and their sequence.
        val opened = mutableListOf<String>()
        // A recommendation shelf stored by the shelf loaders.
        CinemaShelf.write(context, ViewerKind.ADULT, listOf(JSONObject().put("title", "Тихая гавань").put("media_type", "movie")))
        compose.setContent {
            A4HomeScreen(
                onSettings = { opened += "SETTINGS" }, onTv = { opened += "TV" }, onCinema = { opened += "CINEMA" },
                onAi = { opened += "AI" }, onSearch = { opened += "SEARCH" }, onLastChannel = { opened += "LAST_CHANNEL" },
                onContinueMovie = { opened += "CONTINUE_MOVIE" }, onProfiles = { opened += "PROFILE" },
                onSimilar = { opened += "RECOMMENDED" }, onRecommendationPick = { opened += "PICK:$it" },
                onOpenChildSection = { opened += "CHILD:$it" }, onActivation = { opened += "LICENSE" }, onYula = { opened += "YULA" },
            )
        }
        // performScrollTo brings each label into view before the click, and the unmerged tree lets
        // text inside a merged tile match as its own node.
        listOf("ТВ", "Кино", "AI", "Поиск").forEach { compose.onNodeWithText(it, useUnmergedTree = true).performScrollTo().performClick() }
        // These labels are matched as parts of longer texts.
        listOf("Смотрели канал", "Ваш фильм").forEach { compose.onNodeWithText(it, substring = true).performScrollTo().performClick() }
        listOf("Найди что-то интересное", "Тихая гавань", "Лицензия", "Настройки", "Главный Yula")
            .forEach { compose.onNodeWithText(it, useUnmergedTree = true).performScrollTo().performClick() }
        // Eleven clicks give eleven tags: "Найди что-то интересное" maps to RECOMMENDED, and the
        // stored shelf title arrives as PICK:Тихая гавань.
        assertEquals(
            listOf("TV", "CINEMA", "AI", "SEARCH", "LAST_CHANNEL", "CONTINUE_MOVIE", "RECOMMENDED", "PICK:Тихая гавань", "LICENSE", "SETTINGS", "YULA"),
            opened,
        )
        // A child profile sees the child catalogue's sections instead.
        compose.runOnUiThread { AiProfiles.select(context, ViewerKind.CHILD) }
        compose.onNodeWithText("Волшебство", useUnmergedTree = true).performScrollTo().performClick()
        assertEquals("CHILD:MAGIC", opened.last())
        // Puts the adult profile back before the test ends.
        compose.runOnUiThread { AiProfiles.select(context, ViewerKind.ADULT) }
    }

    @Test
    fun settingsKeepWhatTheyOfferAndExportTheJournal() {
        compose.setContent { A4SettingsScreen(onBack = {}) }
        compose.onNodeWithText("Ночь").performScrollTo().performClick()
        compose.onNodeWithText(TileFocusStyle.TEAL.title).performScrollTo().performClick()
        compose.onNodeWithText(ClockPosition.BOTTOM_LEFT.title).performScrollTo().performClick()
        // Lets the three clicks settle before their state holders are read.
        compose.waitForIdle()
        assertEquals(AppColorScheme.NIGHT, AppAppearance.state(context).value)
        assertEquals(TileFocusStyle.TEAL, TileFocusAppearance.state(context).value)
        assertEquals(ClockPosition.BOTTOM_LEFT, PlayerClockSettings.state(context).value)

        AppDiagnostics.start(context)
        AppDiagnostics.event("Событие для журнала")
        assertTrue(waitFor { AppDiagnostics.journal.value.contains("Событие для журнала") })
        // OnClick semantics actions run the nodes' click handlers directly, without scrolling or
        // touch input.
        compose.onNodeWithText("Система").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Сохранить журнал").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        val file = File(context.cacheDir, "journal.txt")
        // The save button started an activity for a result; answering it with RESULT_OK and a file
        // Uri in the cache dir gives the screen a target the test can read.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(waitFor { file.isFile && file.readText().contains("Событие для журнала") })
        // No failure message may appear after the save.
        compose.onAllNodes(hasText("Не удалось сохранить журнал", substring = true)).assertCountEquals(0)
    }
}
