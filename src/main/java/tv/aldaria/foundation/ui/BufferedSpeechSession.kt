/*
 * Plays a muted lead engine on a locally buffered copy of the channel, ahead of the visible
 * player, and lets the visible video run only while the speech timeline has processed far enough
 * past its position. prepare waits for the model, prepares the stream on the IO dispatcher, then
 * starts both engines on the local URL with the visible one paused. Call tick repeatedly after
 * that: it throttles health checks, starts, pauses or resumes the visible player, and returns the
 * text at the video position. Until prepare has made the lead engine, tick returns an empty
 * string. close releases the lead engine and the stream.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Держит беззвучный буферный плеер-лидер впереди видимого и придерживает видимое воспроизведение до готовности перевода. */
class BufferedSpeechSession(
    private val context: Context,
    private val channel: M3uChannel,
    private val test: LocalSpeechTest,
    private val visible: IptvPlaybackEngine,
    private val onStatus: (String) -> Unit,
) : AutoCloseable {
    private var stream: BufferedSpeechStream? = null
    @Volatile private var closed = false
    private var lead: IptvPlaybackEngine? = null
    private var started = false
    private var checkedAt = 0L
    var waiting = true
        private set

    suspend fun prepare() {
        onStatus("Подготовка звуковой модели и буфера…")
        val deadline = SystemClock.elapsedRealtime() + 65_000
        while (!test.ready && !test.isStopped && !closed) {
            // Throws IllegalArgumentException if the model is still not ready 65 s after prepare
            // began; the loop also exits early when the test stops or the session closes.
            require(SystemClock.elapsedRealtime() < deadline) { "Модель не подготовилась за минуту" }
            delay(100)
        }
        if (closed || test.isStopped) return
        val created = BufferedSpeechStream(context, channel)
        stream = created
        val playable = withContext(Dispatchers.IO) { created.prepare() }
        // If the session closed during preparation, close could only reach `created`, so the
        // prepared result is closed here.
        if (closed) { playable.close(); return }
        stream = playable
        val leadingChannel = channel.copy(
            url = playable.localUrl,
            headers = emptyMap(),
        )
        val engine = IptvPlaybackEngine(
            context,
            localSpeechTest = test,
            speechBuffered = true,
            audioPreferenceUrl = channel.url,
        )
        lead = engine
        engine.player.volume = 0f
        // Passing false means the lead player does not handle audio focus, so it cannot take focus
        // away from the visible player.
        engine.player.setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
            false,
        )
        engine.player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                test.playbackFailure("Звук для синхронизации: ${error.errorCodeName}", error)
            }
        })
        // The visible player is loaded on the same local URL and paused at once, so it stays
        // behind the lead engine until tick releases it.
        visible.play(leadingChannel)
        visible.player.pause()
        engine.play(leadingChannel)
        onStatus("Сбор буфера перевода · до 2 минут")
    }

    fun tick(): String {
        if (closed || test.isStopped) return ""
        stream?.problem?.let { test.playbackFailure("Буфер: $it", null); return "" }
        val audio = lead?.player ?: return ""
        val now = SystemClock.elapsedRealtime()
        // Limits test.check to at most once per second, even when tick runs more often.
        if (now - checkedAt >= 1_000L) {
            checkedAt = now
            test.check(audio.playbackState == Player.STATE_BUFFERING)
        }
        val videoPosition = visible.player.currentPosition
        val processed = test.timeline.processedThroughMs
        val requestedBuffer = audio.currentPosition - videoPosition
        if (!started) {
            // Both gates must hold. A lead 125,000 ms ahead with 15,000 ms processed past the
            // video starts playback; a lead 125,000 ms ahead with only 10,000 ms processed keeps
            // collecting.
            if (requestedBuffer >= 120_000 && processed - videoPosition >= 12_000) {
                started = true
                waiting = false
                visible.player.play()
                onStatus("Перевод синхронизирован · задержка около 2 минут")
            } else {
                onStatus("Сбор буфера · ${(requestedBuffer / 1_000).coerceAtLeast(0)} / 120 с · готово ${(processed / 1_000).coerceAtLeast(0)} с")
            }
        } else {
            val available = processed - videoPosition
            // The pause and resume thresholds differ, so playback does not keep toggling. The
            // video pauses below 1,500 ms and resumes only at 9,000 ms, so with 5,000 ms available
            // after a pause it stays paused.
            if (available < 1_500) {
                if (!waiting) { waiting = true; visible.player.pause() }
                onStatus("Ожидание перевода · видео и звук приостановлены вместе")
            } else if (waiting && available >= 9_000) {
                waiting = false
                visible.player.play()
                onStatus("Перевод синхронизирован")
            }
        }
        return test.timeline.textAt(videoPosition)
    }

    override fun close() {
        // Repeated calls do nothing. Because closed is volatile, a prepare loop running elsewhere
        // sees the flag and stops.
        if (closed) return
        closed = true
        lead?.release(); lead = null
        stream?.close(); stream = null
    }
}
