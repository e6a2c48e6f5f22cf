package tv.aldaria.foundation

import android.app.ActivityManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import tv.aldaria.foundation.ui.LocalSpeechSettings
import tv.aldaria.foundation.ui.LocalSpeechSettingsContent
import tv.aldaria.foundation.ui.LocalSpeechTest
import tv.aldaria.foundation.ui.SpeechCaptureProcessor

/** Local speech subtitles: models from the download stand-ins, and the test run on the stand-in engine. */
@RunWith(RobolectricTestRunner::class)
class SpeechSubtitleTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun servers() = StubServer.start()

    private fun prepareModels() {
        LocalSpeechSettings.setModel(context, "tiny-q5_1")
        LocalSpeechSettings.prepare(context, "auto") {}
    }

    @Test
    fun settingsPrepareChooseAndRemoveTheModels() {
        compose.setContent { Column { LocalSpeechSettingsContent() } }
        compose.onNodeWithText("Английский").performClick()
        compose.onNodeWithText("Tiny q5_1 · меньше").performClick()
        compose.onNodeWithText("Подготовить модели").performClick()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Готово. Откройте подходящий канал и начните тест с панели.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Модели готовы").assertExists()
        assertEquals("en", LocalSpeechSettings.language(context))
        assertEquals("ggml-tiny-q5_1.bin", LocalSpeechSettings.model(context).name)
        compose.onNodeWithText("Удалить модели").performClick()
        compose.onNodeWithText("Модели не подготовлены").assertExists()
        assertEquals(null, LocalSpeechSettings.translationRoot(context))
    }

    @Test
    fun subtitleTestRunsDecodedAudioThroughTheEngine() {
        prepareModels()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2L shl 30 })
        var status = ""
        val test = LocalSpeechTest(context, "en", { text, _ -> status = text }, {})
        test.start()
        assertTrue(waitFor { test.ready })
        // Six seconds of a 48 kHz stereo tone, as the player's audio sink hands it on.
        val processor = SpeechCaptureProcessor(test).withTimeline(test)
        processor.configure(AudioProcessor.AudioFormat(48_000, 2, C.ENCODING_PCM_16BIT))
        processor.flush(AudioProcessor.StreamMetadata.DEFAULT)
        val pcm = ByteBuffer.allocate(48_000 * 6 * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(48_000 * 6) { i -> val v = (sin(i * 0.06) * 8_000).toInt().toShort(); pcm.putShort(v).putShort(v) }
        pcm.flip()
        processor.queueInput(pcm)
        // The stand-in engine hears no speech in the block: it is measured, and the timeline moves past it.
        assertTrue(waitFor(20_000) { status.startsWith("Тест · 6 с звука") })
        assertEquals(6_000L, test.timeline.processedThroughMs)
        test.stop()
        assertTrue(LocalSpeechSettings.report(context).contains("Фрагментов с сигналом: 1"))
    }
}
