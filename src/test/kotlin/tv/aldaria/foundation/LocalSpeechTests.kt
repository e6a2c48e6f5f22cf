package tv.aldaria.foundation

import android.app.ActivityManager
import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import tv.aldaria.foundation.ui.LocalSpeechSettings
import tv.aldaria.foundation.ui.LocalSpeechTest
import tv.aldaria.foundation.ui.SpeechCaptureProcessor

/** Local speech subtitles: models from the download stand-ins, and the test run on the stand-in engine. */
@RunWith(RobolectricTestRunner::class)
class LocalSpeechTests {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun servers() = StubServer.start()

    private fun prepareModels() {
        LocalSpeechSettings.setModel(context, "tiny-q5_1")
        LocalSpeechSettings.prepare(context, "auto") {}
    }

    @Test
    fun modelsArePreparedChosenAndRemoved() {
        prepareModels()
        assertTrue(LocalSpeechSettings.ready(context))
        assertTrue(LocalSpeechSettings.model(context).name == "ggml-tiny-q5_1.bin")
        // Another model is not ready until it is prepared; removing deletes both models.
        LocalSpeechSettings.setModel(context, "tiny")
        assertFalse(LocalSpeechSettings.ready(context))
        LocalSpeechSettings.setModel(context, "tiny-q5_1")
        LocalSpeechSettings.remove(context)
        assertFalse(LocalSpeechSettings.ready(context))
        assertEquals(null, LocalSpeechSettings.translationRoot(context))
    }

    @Test
    fun subtitleTestRunsDecodedAudioThroughTheEngine() {
        prepareModels()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2L shl 30 })
        val test = LocalSpeechTest(context, "en", { _, _ -> }, {})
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
        assertTrue(waitFor(20_000) { test.timeline.processedThroughMs >= 6_000 })
        test.stop()
        assertTrue(LocalSpeechSettings.report(context).contains("Фрагментов с сигналом: 1"))
    }
}
