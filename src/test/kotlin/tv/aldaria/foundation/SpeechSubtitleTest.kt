/*
 * Drives local speech subtitles three ways: through the settings screen, by feeding generated PCM
 * straight into SpeechCaptureProcessor, and through the player screen playing WAV streams from a
 * local HTTP server. StubServer is started before every test. The two engine tests first call
 * prepareModels, which picks tiny-q5_1, calls prepare with the language "auto" and makes the
 * shadow ActivityManager report 2L shl 30 = 2 147 483 648 bytes of free memory. Every wait goes
 * through waitFor, which idles the main looper between checks, so work posted there gets to run.
 */
package tv.aldaria.foundation

import android.app.ActivityManager
import android.content.Context
import android.view.KeyEvent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer
import tv.aldaria.foundation.ui.ChannelEntry
import tv.aldaria.foundation.ui.IptvPlayerScreen
import tv.aldaria.foundation.ui.LocalSpeechSettings
import tv.aldaria.foundation.ui.LocalSpeechSettingsContent
import tv.aldaria.foundation.ui.LocalSpeechTest
import tv.aldaria.foundation.ui.M3uChannel
import tv.aldaria.foundation.ui.SpeechCaptureProcessor

/** Local speech subtitles: models from the download stand-ins, and the test run on the stand-in engine. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SpeechSubtitleTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun servers() = StubServer.start()

    private fun prepareModels() {
        LocalSpeechSettings.setModel(context, "tiny-q5_1")
        LocalSpeechSettings.prepare(context, "auto") {}
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2L shl 30 })
    }

    /**
     * Polls for up to 20 s for any node whose text contains the given text. It returns false on
     * timeout, so callers wrap it in assertTrue and get a plain assertion failure.
     */
    private fun shown(text: String) = waitFor(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun settingsPrepareChooseAndRemoveTheModels() {
        compose.setContent { Column { LocalSpeechSettingsContent() } }
        compose.onNodeWithText("Английский").performClick()
        compose.onNodeWithText("Tiny q5_1 · меньше").performClick()
        // Preparation starts only after both choices are made, and the wait below gives it up to
        // 60 s to report readiness.
        compose.onNodeWithText("Подготовить модели").performClick()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Готово. Откройте подходящий канал и начните тест с панели.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Модели готовы").assertExists()
        assertEquals("en", LocalSpeechSettings.language(context))
        // The choice labelled "Tiny q5_1" is stored as the file name ggml-tiny-q5_1.bin.
        assertEquals("ggml-tiny-q5_1.bin", LocalSpeechSettings.model(context).name)
        compose.onNodeWithText("Удалить модели").performClick()
        compose.onNodeWithText("Модели не подготовлены").assertExists()
        assertEquals(null, LocalSpeechSettings.translationRoot(context))
    }

    @Test
    fun subtitleTestRunsDecodedAudioThroughTheEngine() {
        prepareModels()
        var status = ""
        val test = LocalSpeechTest(context, "en", { text, _ -> status = text }, {})
        test.start()
        assertTrue(waitFor { test.ready })
        // Six seconds of a 48 kHz stereo tone, as the player's audio sink hands it on.
        val processor = SpeechCaptureProcessor(test).withTimeline(test)
        // A Media3 processor takes a configured format into use only on flush, so flush has to
        // come between configure and queueInput.
        processor.configure(AudioProcessor.AudioFormat(48_000, 2, C.ENCODING_PCM_16BIT))
        processor.flush(AudioProcessor.StreamMetadata.DEFAULT)
        // 48 000 frames a second × 6 s × 4 bytes a frame (2 channels × 16 bits) = 1 152 000 bytes,
        // little-endian as 16-bit PCM is.
        val pcm = ByteBuffer.allocate(48_000 * 6 * 4).order(ByteOrder.LITTLE_ENDIAN)
        // The same sample goes to left and right. An amplitude of 8 000 out of a full scale of 32
        // 767 is about 24 %, the peak read back below.
        repeat(48_000 * 6) { i -> val v = (sin(i * 0.06) * 8_000).toInt().toShort(); pcm.putShort(v).putShort(v) }
        pcm.flip()
        processor.queueInput(pcm)
        // The stand-in engine hears the tone as one stretch; its cue, passed on by the translator, spans the block.
        assertTrue(waitFor(20_000) { status.startsWith("Тест · 6 с звука") })
        // 3 000 ms lies inside the cue spanning 0–6 s, so textAt returns its caption.
        assertEquals("sound 6.0 s, peak 24%", test.timeline.textAt(3_000))
        test.stop()
        assertTrue(LocalSpeechSettings.report(context).contains("Фрагментов с переводом: 1"))
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun playerShowsTheCaptionOfAToneAndNoneForSilence() {
        prepareModels()
        val requests = CopyOnWriteArrayList<String>()
        // Starts with no permits, so each request after the first waits in the handler until the
        // test releases one or 20 s pass.
        val collecting = Semaphore(0)
        // 6 s WAV streams (16 kHz mono PCM, played with no decoder): "tone" has a 30 % tone from 1.5 s to 4.5 s.
        // The player before the test gets its stream at once, the test's player once the test collects sound.
        val server = localServer(requests) { path ->
            if (requests.size > 1) collecting.tryAcquire(20, TimeUnit.SECONDS)
            // A 44-byte WAV header plus 6 s × 32 000 bytes (16 000 samples a second × 2 bytes,
            // mono) gives 192 044 bytes, filled exactly, so pcm.array() below is the whole file.
            val pcm = ByteBuffer.allocate(44 + 6 * 32_000).order(ByteOrder.LITTLE_ENDIAN)
            pcm.put("RIFF".toByteArray()).putInt(36 + 6 * 32_000).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(16_000).putInt(32_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(6 * 32_000)
            // Samples 24 000 until 72 000 run from 1.5 s to 4.5 s at 16 kHz, 3.0 s in all. 9 830 /
            // 32 767 is about 30 %, which gives the caption "sound 3.0 s, peak 30%". Every other
            // sample, and all of /quiet.wav, is 0.
            repeat(6 * 16_000) { i -> pcm.putShort(if (path == "/tone.wav" && i in 24_000 until 72_000) (sin(i * 0.17) * 9_830).toInt().toShort() else 0) }
            pcm.array()
        }
        val channels = listOf("tone", "quiet").map { ChannelEntry("pl", "Тест", M3uChannel(it, "http://${server.address.hostString}:${server.address.port}/$it.wav", group = "XXX")) }
        compose.setContent { IptvPlayerScreen(channels, 0, onBack = {}) }
        // The first request is never held, so the player has asked for its stream before any key
        // is sent.
        assertTrue(waitFor { requests.isNotEmpty() })
        // MENU, then down to the subtitle row, whose dialog starts the test on this channel.
        listOf(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER).forEach { compose.onRoot().performKeyInput { pressKey(Key(it)) }; compose.waitForIdle() }
        compose.onNodeWithText("Тест русских субтитров").performClick()
        // The test's own stream request is now held by the semaphore, so the collecting status
        // stays up until the release below.
        assertTrue(shown("сбор 6 секунд звука"))
        collecting.release()
        assertTrue(shown("sound 3.0 s, peak 30%"))
        // The next channel is silent: the test goes on there and shows no caption.
        compose.onRoot().performKeyInput { pressKey(Key(KeyEvent.KEYCODE_CHANNEL_UP)) }
        assertTrue(shown("сбор 6 секунд звука"))
        collecting.release()
        assertTrue(shown("тихие фрагменты: 1"))
        // On silence a quiet fragment is counted, and no caption containing "sound" appears.
        compose.onNodeWithText("sound", substring = true).assertDoesNotExist()
        server.stop(0)
    }
}
