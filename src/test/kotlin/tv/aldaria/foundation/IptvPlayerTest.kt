/*
 * Plays channels in IptvPlayerScreen under Robolectric against an HttpServer on this machine. The
 * server records each requested path and answers HLS playlists, transport streams and a guide
 * according to the path's ending. Tests press keys on the compose root or run voice commands, then
 * wait for a matching request, an on-screen text or a player state. The transport stream is built
 * byte by byte as MPEG-TS with two audio streams tagged eng and rus, which the audio, stream
 * information and subtitle tests read. openGuide drives the on-screen menu, so it must run after
 * the screen is shown, and stop restores the default time zone that openGuide changes.
 */
package tv.aldaria.foundation

import android.app.ActivityManager
import android.content.Context
import android.media.MediaFormat
import androidx.compose.runtime.mutableStateOf
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.core.view.descendants
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.StubServer
import tv.aldaria.foundation.ui.AiProfiles
import tv.aldaria.foundation.ui.ChannelEntry
import tv.aldaria.foundation.ui.ChannelLibrary
import tv.aldaria.foundation.ui.EpgHub
import tv.aldaria.foundation.ui.IptvPlayerScreen
import tv.aldaria.foundation.ui.LocalSpeechSettings
import tv.aldaria.foundation.ui.M3uChannel
import tv.aldaria.foundation.ui.YulaPlayback
import tv.aldaria.foundation.ui.yulaVoiceCommand

/** The live player over streams and a guide served on this machine. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class IptvPlayerTest {
    /**
     * player() casts this rule to AndroidComposeTestRule to reach the hosting activity's window.
     */
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Server threads append paths while the test scans them, hence a copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * Saved because openGuide replaces the default zone; stop puts it back.
     */
    private val zone = TimeZone.getDefault()
    /**
     * Captured once, so the guide's programme times and the expected catch-up start agree.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun serve() {
        // The player keeps its codec lookups between tests; each test starts from the device's own.
        MediaCodecUtil.clearDecoderInfoCache()
        server = localServer(requests) { path ->
            when {
                // A two-segment media playlist with no end tag; seg0.ts resolves against the
                // playlist's folder, so /a/index.m3u8 leads to /a/seg0.ts.
                path.endsWith(".m3u8") -> "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n".toByteArray()
                // Every .ts path, whether a segment or /a/stream.ts, gets the same two-language
                // stream.
                path.endsWith(".ts") -> twoLanguageTs()
                path == "/epg.xml" -> guide().toByteArray()
                else -> null
            }
        }
        base = "http://${server.address.hostString}:${server.address.port}"
    }

    @After
    fun stop() {
        server.stop(0)
        TimeZone.setDefault(zone)
    }

    /**
     * tvgId is the lowercased name, so channel A gets tvg-id a and matches the guide's channel a.
     */
    private fun entry(name: String, path: String, catchup: String = "", group: String = "Новости") =
        ChannelEntry("pl", "Тест", M3uChannel(name, "$base$path", group = group, tvgId = name.lowercase(), catchup = catchup))

    /**
     * Matches by prefix, so a request with more query text after the given part still counts; the
     * wait lasts up to 15 seconds.
     */
    private fun requested(prefix: String) = waitFor(15_000) { requests.any { it.startsWith(prefix) } }

    /**
     * Each key goes to the root node, and the UI settles before the next key, so focus moves one
     * step at a time.
     */
    private fun keys(vararg key: Int) = key.forEach { k -> compose.onRoot().performKeyInput { pressKey(Key(k)) }; compose.waitForIdle() }

    /** A phone or voice phrase, run as YulaHub.execute hands it on. */
    private fun say(phrase: String) = MainScope().launch { YulaPlayback.execute(yulaVoiceCommand(phrase)) }.let { job -> waitFor { job.isCompleted }; compose.waitForIdle() }

    /**
     * Takes the first PlayerView among the activity's views and fails if no player is attached to
     * it yet.
     */
    private fun player() = ((compose as AndroidComposeTestRule<*, *>).activity.window.decorView as ViewGroup).descendants.filterIsInstance<PlayerView>().first().player!!

    /** The speech models in place and memory enough for the subtitle test. */
    private fun speechReady() {
        StubServer.start()
        LocalSpeechSettings.setModel(context, "tiny-q5_1")
        LocalSpeechSettings.prepare(context, "auto") {}
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 2L shl 30 is 2 GiB of available memory.
        shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2L shl 30 })
    }

    /**
     * Formats UTC with a numeric offset, so the guide's times do not depend on the default zone
     * that openGuide changes.
     */
    private fun stamp(t: Long) = java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(java.util.Date(t))

    private fun guide() = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv><channel id=\"a\"><display-name>A</display-name></channel>")
        // Offsets are in minutes from now and each programme lasts 20: -50 to -30, -30 to -10, and
        // +10 to +30.
        listOf("Прошлая передача" to -50L, "Текущая передача" to -30L, "Будущая передача" to 10L).forEach { (title, start) ->
            append("<programme channel=\"a\" start=\"${stamp(now + start * 60_000)}\" stop=\"${stamp(now + (start + 20) * 60_000)}\"><title>$title</title></programme>")
        }
        append("</tv>")
    }

    private fun openGuide() {
        // Local noon, so the guide's programmes around now fall on today.
        val hours = (12 - (now / 3_600_000L) % 24).toInt()
        TimeZone.setDefault(SimpleTimeZone(hours * 3_600_000, "Test"))
        // The guide must be ready before the menu opens so that the panel shows its programmes.
        EpgHub.add(context, "$base/epg.xml")
        assertTrue(waitFor(20_000) { EpgHub.sources.value.any { it.url == "$base/epg.xml" && it.status == "Готов" } })
        // MENU opens the panel; item 4 is the guide.
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(waitFor { runCatching { compose.onNodeWithText("Прошлая передача").assertExists() }.isSuccess })
    }

    @Test
    fun opensChannelAndSwitchesUpAndDown() {
        compose.setContent { IptvPlayerScreen(listOf(entry("A", "/a/index.m3u8"), entry("B", "/b/index.m3u8")), 0, onBack = {}) }
        // The engine prepares the HLS item: the playlist and then its first segment are fetched.
        assertTrue(requested("/a/seg0.ts"))
        // Right switches to channel B.
        keys(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(requested("/b/index.m3u8"))
        // Cleared so that an earlier request for /a cannot satisfy the next wait.
        requests.clear()
        // Channel down goes from B back to A.
        keys(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertTrue(requested("/a/index.m3u8"))
    }

    @Test
    fun guideListsProgrammesAndPlaysCatchup() {
        val channel = entry("A", "/a/index.m3u8", catchup = "shift")
        compose.setContent { IptvPlayerScreen(listOf(channel), 0, onBack = {}) }
        assertTrue(requested("/a/index.m3u8"))
        openGuide()
        compose.onNodeWithText("Текущая передача").assertExists()
        compose.onNodeWithText("Будущая передача").assertExists()
        // Past and current programmes offer their archive.
        assertTrue(waitFor { compose.onAllNodesWithText("ОК — смотреть архив").fetchSemanticsNodes().size == 2 })
        compose.onNodeWithText("Прошлая передача").performClick()
        compose.waitForIdle()
        // The archive address carries the programme start and plays in place of the live stream.
        val start = (now - 50 * 60_000L) / 1_000L
        // shift appends utc and lutc to the stream address with ? because it has no query; the
        // failure message lists every request.
        assertTrue(requests.toString(), requested("/a/index.m3u8?utc=$start&lutc="))
    }

    @Test
    fun audioTrackChoiceIsKeptForTheStream() {
        // A decoder for the stream's audio.
        val format = MediaFormat.createAudioFormat("audio/mpeg-L2", 48_000, 2)
        // Registered in Robolectric's codec list so that the player finds a decoder for this
        // format.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.mp2.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                    .setProfileLevels(arrayOf()).build())
                .build(),
        )
        // The decoder's input and output buffers are 8_192 bytes each, and its callback does
        // nothing.
        ShadowMediaCodec.addDecoder("test.mp2.decoder", ShadowMediaCodec.CodecConfig(8_192, 8_192) { _, _ -> })
        compose.setContent { IptvPlayerScreen(listOf(entry("A", "/a/stream.ts")), 0, onBack = {}) }
        assertTrue(requested("/a/stream.ts"))
        // Item 3 of the panel lists the audio tracks once the stream shows them.
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        // The Russian track's label appears once the stream's rus tag has been read.
        assertTrue(waitFor { runCatching { compose.onNodeWithText("русский", substring = true).assertExists() }.isSuccess })
        compose.onNodeWithText("русский", substring = true).performClick()
        // All stored values are joined, because the test does not fix the key.
        val saved = context.getSharedPreferences("iptv_audio_tracks_v1", 0).all.values.joinToString()
        // The stored choice must begin with the language ru and the lowercased MIME type; the
        // string itself is the failure message.
        assertTrue(saved, saved.startsWith("ru|audio/mpeg-l2|"))
    }

    @Test
    fun streamInformationShowsTheTracks() {
        compose.setContent { IptvPlayerScreen(listOf(entry("A", "/a/stream.ts")), 0, onBack = {}) }
        assertTrue(requested("/a/stream.ts"))
        // Item 5 of the panel: the engine's report on the stream.
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER)
        // The stream's programme map declares two audio streams.
        assertTrue(waitFor { runCatching { compose.onNodeWithText("Аудио дорожек: 2", substring = true).assertExists() }.isSuccess })
        // The stream served as one .ts file is reported in PROGRESSIVE mode.
        compose.onNodeWithText("Режим: PROGRESSIVE", substring = true).assertExists()
    }

    @Test
    fun subtitleTestRunsOnTheChannel() {
        // Speech models and memory must be in place before the screen opens.
        speechReady()
        compose.setContent { IptvPlayerScreen(listOf(entry("A", "/a/stream.ts", group = "XXX")), 0, onBack = {}) }
        assertTrue(requested("/a/stream.ts"))
        // Down moves to the subtitle row (item 6), whose dialog starts the test on this channel.
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        compose.onNodeWithText("Тест русских субтитров").performClick()
        compose.waitForIdle()
        // Each check lets the UI settle first, and the whole wait lasts up to 20 seconds.
        assertTrue(waitFor(20_000) { compose.waitForIdle(); runCatching { compose.onNodeWithText("сбор 6 секунд звука", substring = true).assertExists() }.isSuccess })
    }

    @Test
    fun subtitlesTurnOffOnAChannelWithoutThem() {
        speechReady()
        // B keeps the default group Новости, while A is in XXX.
        compose.setContent { IptvPlayerScreen(listOf(entry("A", "/a/stream.ts", group = "XXX"), entry("B", "/b/stream.ts")), 0, onBack = {}) }
        assertTrue(requested("/a/stream.ts"))
        // Buffered subtitles on channel A (the dialog's row, after the panel's), then news channel B plays itself.
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        compose.onAllNodesWithText("Русские субтитры").onLast().performClick()
        assertTrue(waitFor(20_000) { compose.onAllNodesWithText("сбор 6 секунд звука", substring = true).fetchSemanticsNodes().isNotEmpty() })
        keys(KeyEvent.KEYCODE_CHANNEL_UP)
        // After the switch, B's stream must be loaded and set to play.
        assertTrue(waitFor { player().currentMediaItem?.localConfiguration?.uri.toString() == "$base/b/stream.ts" && player().playWhenReady })
    }

    @Test
    fun voiceCommandsRunOnThePlayingChannel() {
        compose.setContent { IptvPlayerScreen(listOf(entry("A", "/a/index.m3u8"), entry("B", "/b/index.m3u8")), 0, onBack = {}) }
        // Waiting for the first segment means the player is prepared before the commands run.
        assertTrue(requested("/a/seg0.ts"))
        say("пауза")
        assertFalse(player().playWhenReady)
        say("следующий канал")
        assertTrue(requested("/b/index.m3u8"))
        say("программа передач")
        compose.onNodeWithText("Сегодня").assertExists()
    }

    @Test
    fun watchingIsRecordedInHistoryAndProfile() {
        val channel = entry("A", "/a/index.m3u8")
        // Setting this to false takes the player out of the composition, and the history checks
        // below follow that close.
        val open = mutableStateOf(true)
        compose.setContent { if (open.value) IptvPlayerScreen(listOf(channel), 0, onBack = {}) }
        assertTrue(requested("/a/index.m3u8"))
        // Opening the channel alone records it in recent history.
        assertEquals(listOf(channel.key), ChannelLibrary(context).recent().map { it.key })
        // Three minutes pass on the Robolectric clock before the screen closes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        open.value = false
        compose.waitForIdle()
        // At least 180 seconds, the three minutes just advanced, must reach the profile.
        assertTrue(context.getSharedPreferences("a4_profile", 0).getLong("seconds", 0) >= 180)
        assertTrue(AiProfiles.itemScore(context, "tv", channel.lockKey) > 0.0)
    }

    /** MPEG-TS with two MPEG audio programmes' streams, English and Russian. */
    private fun twoLanguageTs(): ByteArray {
        val out = ByteArrayOutputStream()
        // One continuity counter for each 13-bit PID, 0x2000 in all.
        val counters = IntArray(0x2000)
        // Splits a payload into 188-byte transport packets, and only the first one carries the
        // payload-start flag.
        fun packets(pid: Int, payload: ByteArray) {
            var offset = 0
            var first = true
            while (offset < payload.size) {
                // Each packet holds up to 184 payload bytes after its 4-byte header.
                val chunk = minOf(184, payload.size - offset)
                // Pre-filled with 0xFF, which then serves as the stuffing inside the adaptation
                // field.
                val packet = ByteArray(188) { 0xFF.toByte() }
                packet[0] = 0x47
                // 0x40 marks the start of a payload; the top five PID bits follow it, and the low
                // eight go in the next byte.
                packet[1] = ((if (first) 0x40 else 0) or (pid shr 8)).toByte()
                packet[2] = pid.toByte()
                // A short chunk is padded by an adaptation field: for a 94-byte chunk, stuffing is
                // 94, the field length byte is 93 and the payload starts at byte 94.
                val stuffing = 184 - chunk
                if (stuffing > 0) {
                    // 0x30 means an adaptation field plus payload and 0x10 means payload only; the
                    // low four bits hold the counter.
                    packet[3] = (0x30 or (counters[pid] and 15)).toByte()
                    packet[4] = (stuffing - 1).toByte()
                    // With one byte of stuffing, the field is just its zero length byte and has no
                    // flags byte.
                    if (stuffing > 1) packet[5] = 0
                } else packet[3] = (0x10 or (counters[pid] and 15)).toByte()
                // The payload fills the end of the packet, right after any stuffing.
                System.arraycopy(payload, offset, packet, 188 - chunk, chunk)
                counters[pid]++
                out.write(packet)
                offset += chunk
                first = false
            }
        }
        // Builds a table section with a zero pointer field in front and a CRC-32 at the end.
        fun section(table: Int, id: Int, body: ByteArray): ByteArray {
            // section_length counts the 5 header bytes after it, the body and the 4-byte CRC,
            // hence body + 9; 0xC1 marks version 0 as current, section 0 of 0.
            val head = byteArrayOf(table.toByte(), (0xB0 or ((body.size + 9) shr 8)).toByte(), (body.size + 9).toByte(), (id shr 8).toByte(), id.toByte(), 0xC1.toByte(), 0, 0)
            val data = head + body
            var crc = -1
            // The MPEG-2 section CRC-32 starts at all ones, shifts the top bit out first with
            // polynomial 0x04C11DB7 and is not inverted at the end.
            data.forEach { b -> crc = crc xor ((b.toInt() and 255) shl 24); repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 } }
            return byteArrayOf(0) + data + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
        }
        // A programme-map entry holds stream type 0x03 (MPEG audio), the PID and a 6-byte ISO 639
        // language descriptor with the three-letter code and an audio type byte of 0.
        fun stream(pid: Int, language: String) = byteArrayOf(0x03, (0xE0 or (pid shr 8)).toByte(), pid.toByte(), 0xF0.toByte(), 6, 0x0A, 4) + language.toByteArray() + byteArrayOf(0)
        val frame = ByteArray(384).also { it[0] = 0xFF.toByte(); it[1] = 0xFD.toByte(); it[2] = 0x84.toByte(); it[3] = 0 }
        // The programme tables are sent twice before any audio.
        repeat(2) {
            // Table 0x00 lists programme 1 with its map on PID 0x1000, with the reserved bits
            // filling the high nibble.
            packets(0, section(0x00, 1, byteArrayOf(0, 1, 0xF0.toByte(), 0)))
            // Table 0x02 for programme 1 puts PCR on PID 0x101, has no programme descriptors, and
            // lists eng on 0x101 and rus on 0x102. Its 26-byte body makes a 39-byte section that
            // fits in one packet.
            packets(0x1000, section(0x02, 1, byteArrayOf(0xE1.toByte(), 0x01, 0xF0.toByte(), 0) + stream(0x101, "eng") + stream(0x102, "rus")))
        }
        for (i in 0 until 40) {
            // Timestamps use the 90 kHz clock: the first is at one second, and each later one is
            // 10_800 ticks (120 ms) after it.
            val pts = 90_000L + i * 10_800L
            // Five copies of the frame, 1920 bytes.
            val frames = ByteArray(384 * 5).also { all -> repeat(5) { System.arraycopy(frame, 0, all, it * 384, 384) } }
            listOf(0x101, 0x102).forEach { pid ->
                val length = frames.size + 8
                // 0xC0 is the audio stream id; 0x80 0x80 5 flags a PTS-only header of 5 bytes, and
                // the PTS is spread over those bytes with marker bits.
                val header = byteArrayOf(0, 0, 1, 0xC0.toByte(), (length shr 8).toByte(), length.toByte(), 0x80.toByte(), 0x80.toByte(), 5,
                    (0x21 or ((pts shr 29).toInt() and 0x0E)).toByte(), (pts shr 22).toByte(), ((pts shr 14).toInt() or 1).toByte(), (pts shr 7).toByte(), ((pts shl 1).toInt() or 1).toByte())
                // The 1934-byte PES packet takes 11 transport packets: ten full ones and one with
                // 94 payload bytes.
                packets(pid, header + frames)
            }
        }
        return out.toByteArray()
    }
}
