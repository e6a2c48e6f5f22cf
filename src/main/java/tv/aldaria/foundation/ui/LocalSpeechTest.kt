/*
 * Runs a timed on-device test of speech recognition plus translation on audio the player has
 * already decoded. The player pushes PCM chunks through offerTimed into a bounded queue. A capture
 * thread converts them into 6-second sample blocks and feeds a second queue. The shared worker
 * thread loads the Whisper and translator handles, transcribes and translates each non-silent
 * block, and appends the resulting cues to timeline. Status text is posted to the main thread as
 * it goes. check acts as an external watchdog, and finish and stop each flip the single stopped
 * latch, so the test ends exactly once and the worker's finally block frees the native handles.
 */
package tv.aldaria.foundation.ui

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONArray

/**
 * Both callbacks run on the main looper. onUpdate receives a status line together with the current
 * caption. onFinished receives the full report text, at most once.
 */
class LocalSpeechTest(
    context: Context,
    private val language: String,
    private val onUpdate: (String, String) -> Unit,
    private val onFinished: (String) -> Unit
) {
    /**
     * One decoded chunk as the player delivered it, where startMs is the player time of its first
     * sample; offerTimed rejects chunks larger than 32768 bytes.
     */
    private data class Pcm(
        val bytes: ByteArray,
        val rate: Int,
        val channels: Int,
        val startMs: Long,
    )
    /**
     * Exactly 96000 converted samples, with startMs taken from the timestamp of the chunk that
     * supplied the first sample.
     */
    private data class AudioBlock(val samples: FloatArray, val startMs: Long)

    private val app = context.applicationContext
    /**
     * Once set, by finish or stop, this is never cleared, so an instance runs at most one test;
     * every loop polls it to exit.
     */
    private val stopped = AtomicBoolean(false)
    private val initialized = AtomicBoolean(false)
    /**
     * True only while a Whisper handle exists, so cancelNative never aborts when nothing is loaded
     * or the handle is being released.
     */
    private val nativeReady = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())
    internal val timeline = SpeechTimeline()
    /**
     * Both queues are bounded. A full queue ends the test with a message instead of blocking the
     * player or the capture thread.
     */
    private val pcm = ArrayBlockingQueue<Pcm>(64)
    private val audio = ArrayBlockingQueue<AudioBlock>(24)
    private val dropped = AtomicInteger()
    private val stats = SpeechSpeedStats()
    private val started = SystemClock.elapsedRealtime()
    /**
     * Written by the worker and read inside handler posts on the main thread, hence volatile.
     */
    @Volatile private var caption = ""
    @Volatile private var report = ""
    @Volatile private var initializedAt = 0L
    @Volatile private var lastPcm = 0L
    @Volatile private var inferenceSince = 0L
    @Volatile private var inferenceActive = false
    /**
     * Used only by check.
     */
    private var bufferingSince = 0L
    private var droppedSince = SystemClock.elapsedRealtime()
    /**
     * Access-ordered LinkedHashMap, so once a 65th phrase is added the least recently used
     * translation is evicted.
     */
    private val phraseCache = object : LinkedHashMap<String, String>(64, .75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, String>?) = size > 64
    }
    private var cacheHits = 0L
    private val capturedBytes = AtomicLong()
    private val recognizedChunks = AtomicInteger()
    private var recognizeMs = 0L
    private var translateMs = 0L
    private var translatedChunks = 0
    private var silenceChunks = 0
    private val startedOnce = AtomicBoolean(false)
    val ready get() = initialized.get()
    val isStopped get() = stopped.get()

    /**
     * startedOnce makes repeat calls no-ops. The worker is a single thread shared across
     * instances, so a new test cannot load models until the previous test's task has released its
     * handles.
     */
    fun start() {
        if (!startedOnce.compareAndSet(false, true)) return
        worker.execute {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        var nativeHandle = 0L
        var translatorHandle = 0L
        // Holds the current stage name, which prefixes the failure message in the catch block.
        var step = "Проверка модуля"
        try {
            if (stopped.get()) return@execute
            AppDiagnostics.event("Тест субтитров: нативный модуль ${LocalWhisperBridge.nativeAbi()}")
            step = "Проверка памяти"
            val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            manager.getMemoryInfo(info)
            // Needs 1 GiB available before loading models, whereas check later tolerates down to
            // 256 MiB.
            require(!info.lowMemory && info.availMem >= 1024L * 1024L * 1024L) {
                "Недостаточно свободной памяти для теста"
            }
            step = "Загрузка Whisper"
            update(step)
            nativeHandle = LocalWhisperBridge.create(LocalSpeechSettings.model(app).absolutePath)
            nativeReady.set(true)
            if (stopped.get()) return@execute
            val translatorDir = LocalSpeechSettings.translationRoot(app)
                ?: error("Модель перевода не подготовлена")
            step = "Загрузка переводчика"
            update(step)
            translatorHandle = LocalWhisperBridge.createTranslator(
                File(translatorDir, "model").absolutePath,
                File(translatorDir, "sentencepiece.model").absolutePath
            )
            if (stopped.get()) return@execute
            // Setting initialized opens offerTimed; PCM arriving before this point is ignored.
            initializedAt = SystemClock.elapsedRealtime()
            initialized.set(true)
            startCapture()
            update("Тест на приставке · сбор 6 секунд звука")
            // The 1-second poll timeout lets the loop notice stopped even when no audio arrives.
            while (!stopped.get()) {
                val block = audio.poll(1, TimeUnit.SECONDS) ?: continue
                // Quiet blocks skip inference but still advance the timeline to the block's end
                // with no cues, and they clear the caption.
                if (speechEnergy(block.samples) < .003) {
                    timeline.append(emptyList(), block.startMs + 6_000L)
                    silenceChunks++
                    caption = ""
                    update("Тест · тихие фрагменты: $silenceChunks · ожидаем речь")
                    continue
                }
                update("Распознавание речи · фрагмент ${stats.samples + 1}")
                step = "Распознавание речи"
                inferenceSince = SystemClock.elapsedRealtime()
                inferenceActive = true
                val json = LocalWhisperBridge.transcribe(nativeHandle, block.samples, language).toString(Charsets.UTF_8)
                if (stopped.get()) return@execute
                recognizeMs += SystemClock.elapsedRealtime() - inferenceSince
                // Transcribe returns a JSON array of objects with text, start and end, where start
                // and end are read as milliseconds within the block; blank output counts as no
                // segments.
                val array = JSONArray(if (json.isBlank()) "[]" else json)
                val cues = ArrayList<SpeechCue>()
                for (i in 0 until array.length()) {
                    if (stopped.get()) break
                    val item = array.getJSONObject(i)
                    val text = item.getString("text").trim()
                    if (text.isBlank()) continue
                    recognizedChunks.incrementAndGet()
                    step = "Перевод текста"
                    val translationStart = SystemClock.elapsedRealtime()
                    // Cache hits skip the native call. Input is cut to 2000 characters, and blank
                    // results are not cached, so they are retried next time.
                    val translated = phraseCache[text]?.also { cacheHits++ } ?: run {
                        val result = String(
                            LocalWhisperBridge.translate(translatorHandle, text.take(2000).toByteArray(Charsets.UTF_8)),
                            Charsets.UTF_8
                        ).trim()
                        if (result.isNotBlank()) phraseCache[text] = result
                        result
                    }
                    translateMs += SystemClock.elapsedRealtime() - translationStart
                    if (translated.isNotBlank()) {
                        translatedChunks++
                        val start = item.getLong("start").coerceIn(0L, 6_000L)
                        val end = item.getLong("end").coerceIn(start, 6_000L)
                        cues.add(SpeechCue(block.startMs + start, block.startMs + end, translated.take(500)))
                    }
                    step = "Перевод текста"
                }
                val elapsed = SystemClock.elapsedRealtime() - inferenceSince
                inferenceActive = false
                // Records the elapsed time for this block against its 6000 ms of audio.
                stats.add(elapsed, 6_000L)
                timeline.append(cues, block.startMs + 6_000L)
                caption = cues.joinToString("\n") { it.text }
                report = "Фрагментов с сигналом: ${stats.samples}\n" +
                    "Фрагментов с переводом: $translatedChunks\n" +
                    "Средняя обработка 6 секунд звука: ${stats.averageMs} мс\n" +
                    "Максимальная: ${stats.worstMs} мс\n" +
                        "Пропуски видеокадров за тест: ${dropped.get()}\n" +
                        "Тихих фрагментов: $silenceChunks\n" +
                        "Распознавание всего: $recognizeMs мс\n" +
                        "Перевод всего: $translateMs мс\n" +
                        "Повторных фраз из кеша: $cacheHits\n" +
                        "Модель ${LocalSpeechSettings.modelName(app)}, 2 потока, язык $language\n" +
                        "Длительность: ${(SystemClock.elapsedRealtime() - started) / 1000} с"
                update("Тест · 6 с звука → ${elapsed / 1000.0} с обработки · фрагмент ${stats.samples}")
                // After 15 minutes the verdict depends on whether at least 5 fragments were
                // translated.
                if (SystemClock.elapsedRealtime() - started >= 15L * 60L * 1000L) {
                    finish(
                        if (translatedChunks >= 5) {
                            "Пятнадцатиминутный тест завершён. Оцените плавность видео и качество текста."
                        } else {
                            "Тест завершён: недостаточно переведённых фрагментов для полной оценки скорости."
                        }
                    )
                    return@execute
                }
            }
        } catch (throwable: Throwable) {
            // Errors are reported through finish only if the test was not already stopped, since a
            // stop makes the native abort surface as an error here.
            AppDiagnostics.record("Тест субтитров · $step", throwable)
            if (!stopped.get()) {
                val message = throwable.message?.takeLast(1000) ?: throwable.javaClass.simpleName
                finish("$step: $message\nABI: ${Build.SUPPORTED_ABIS.joinToString()} · процесс ${if (Process.is64Bit()) 64 else 32} бит")
            }
        } finally {
            // Runs on every exit path. nativeReady is cleared before the Whisper handle is
            // released, so a concurrent cancelNative cannot abort a handle that is being freed.
            initialized.set(false)
            pcm.clear()
            audio.clear()
            caption = ""
            if (translatorHandle != 0L) {
                runCatching { LocalWhisperBridge.releaseTranslator(translatorHandle) }
                    .onFailure { AppDiagnostics.record("Освобождение переводчика", it) }
            }
            nativeReady.set(false)
            if (nativeHandle != 0L) {
                runCatching { LocalWhisperBridge.release(nativeHandle) }
                    .onFailure { AppDiagnostics.record("Освобождение Whisper", it) }
            }
        }
        }
    }

    /**
     * The block arithmetic assumes the converter outputs 16 kHz mono, so 96000 samples equal 6
     * seconds.
     */
    private fun startCapture() {
        thread(name = "a4-speech-capture", isDaemon = true) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        try {
            val converter = SpeechPcmConverter()
            // 6 seconds of 16 kHz mono samples
            var block = FloatArray(96_000)
            var filled = 0
            var blockStart = 0L
            var expected = 0L
            while (!stopped.get()) {
                val input = pcm.poll(1, TimeUnit.SECONDS) ?: continue
                // A gap in the timestamps discards the partly filled block
                if (filled > 0 && abs(input.startMs - expected) > 250L) {
                    block = FloatArray(96_000)
                    filled = 0
                }
                val samples = converter.convert(input.bytes, input.rate, input.channels)
                // Treats the input as 16-bit samples, e.g. 19200 bytes of stereo 48000 Hz give
                // 19200*1000/(2*2*48000) = 100 ms, so the next chunk is expected at startMs+100.
                expected = input.startMs + input.bytes.size * 1000L / (input.channels * 2 * input.rate)
                var offset = 0
                while (offset < samples.size && !stopped.get()) {
                    // Derives the block start from the sample offset, e.g. offset 8000 adds 500 ms
                    // to the chunk's startMs.
                    if (filled == 0) blockStart = input.startMs + offset * 1000L / 16_000L
                    val take = minOf(samples.size - offset, block.size - filled)
                    samples.copyInto(block, filled, offset, offset + take)
                    filled += take
                    offset += take
                    if (filled == block.size) {
                        // A full audio queue means inference is more than 24 blocks behind, so the
                        // test ends rather than dropping speech.
                        if (!audio.offer(AudioBlock(block, blockStart))) {
                            finish("Очередь речи растёт: приставка не успевает обрабатывать звук")
                            return@thread
                        }
                        block = FloatArray(96_000)
                        filled = 0
                    }
                }
            }
        } catch (exception: Exception) {
            AppDiagnostics.record("Подготовка PCM", exception)
            if (!stopped.get()) finish("Не удалось подготовить звук для теста: ${exception.message.orEmpty()}")
        }
        }
    }

    /**
     * Uses 0 as the timestamp of every chunk.
     */
    fun offer(bytes: ByteArray, rate: Int, channels: Int) = offerTimed(bytes, rate, channels, 0)

    fun offerTimed(bytes: ByteArray, rate: Int, channels: Int, startMs: Long) {
        if (stopped.get() || !initialized.get()) return
        // The first non-empty chunk finds the counter at 0, so the format is logged only once.
        if (capturedBytes.getAndAdd(bytes.size.toLong()) == 0L) {
            AppDiagnostics.event("Тест субтитров: PCM получен, $rate Гц, $channels каналов")
        }
        lastPcm = SystemClock.elapsedRealtime()
        if (bytes.size > 32_768 || !pcm.offer(Pcm(bytes, rate, channels, startMs))) {
            finish("Захват звука не успевает: тест остановлен")
        }
    }

    /**
     * Frames dropped while the models are still loading are not counted.
     */
    fun droppedFrames(count: Int) {
        if (initialized.get()) dropped.addAndGet(count)
    }

    /**
     * Runs the checks in a fixed order, and the first failing one calls finish and returns.
     */
    fun check(buffering: Boolean) {
        if (stopped.get()) return
        val now = SystemClock.elapsedRealtime()
        if (now - started >= 15L * 60L * 1000L) {
            finish("Пятнадцатиминутный тест завершён")
            return
        }
        if (!initialized.get()) {
            if (now - started > 60_000L) finish("Модель не подготовилась за минуту")
            return
        }
        // Covers two cases: no PCM ever arriving within 30 s of readiness, and PCM that stops for
        // more than 20 s.
        if (lastPcm == 0L && now - initializedAt > 30_000L) {
            finish("Плеер не передаёт декодированный звук для теста")
            return
        }
        if (lastPcm > 0L && now - lastPcm > 20_000L) {
            finish("Поступление звука остановилось")
            return
        }
        val info = ActivityManager.MemoryInfo()
        (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        if (info.lowMemory || info.availMem < 256L * 1024L * 1024L) {
            finish("Недостаточно свободной памяти: тест остановлен")
            return
        }
        // The thermal status API exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (power.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE) {
                finish("Устройство сообщает о перегреве: тест остановлен")
                return
            }
        }
        // Tracks when continuous buffering began. The test ends after more than 6 s of it, but
        // only once the test has run for 20 s.
        if (buffering) {
            if (bufferingSince == 0L) bufferingSince = now
        } else bufferingSince = 0L
        if (bufferingSince > 0L && now - bufferingSince > 6_000L && now - started > 20_000L) {
            finish("Длительная буферизация: тест остановлен. Причиной также может быть сеть.")
            return
        }
        if (inferenceActive && now - inferenceSince > 90_000L) {
            finish("Обработка фрагмента заняла более 90 секунд")
            return
        }
        // Evaluated once every 10 s, against the cumulative count of dropped frames.
        if (now - droppedSince >= 10_000L) {
            droppedSince = now
            if (dropped.get() >= 100) finish("За тест пропущено 100 видеокадров. Проверьте воспроизведение без перевода.")
        }
    }

    /**
     * Posted to the main thread and suppressed once stopped.
     */
    private fun update(status: String) {
        handler.post {
            if (!stopped.get()) onUpdate(status, caption)
        }
    }

    /**
     * Walks at most 8 levels down the cause chain and reports the deepest exception's class, plus
     * up to 8 of its stack frames from media3 or the app's own package.
     */
    fun playbackFailure(message: String, error: Throwable?) {
        if (error != null) AppDiagnostics.record("Тест субтитров: плеер/звук", error)
        val reason = buildString {
            append("Плеер / захват звука: ")
            append(message)
            error?.let {
                val cause = generateSequence(it) { current -> current.cause }.take(8).last()
                append("\nПричина: ").append(cause.javaClass.name)
                cause.stackTrace
                    .filter { frame ->
                        frame.className.startsWith("androidx.media3") ||
                            frame.className.startsWith("tv.aldaria")
                    }
                    .take(8)
                    .joinToString(prefix = "\n", separator = "\n")
                    .let { frames -> append(frames) }
            }
        }
        finish(reason)
    }

    /**
     * The compareAndSet ensures only the first caller builds the report. Aborting native work
     * unblocks the worker, which then frees its handles in its finally block.
     */
    private fun finish(reason: String) {
        if (!stopped.compareAndSet(false, true)) return
        cancelNative()
        pcm.clear()
        audio.clear()
        val bytes = capturedBytes.get()
        val chunks = recognizedChunks.get()
        val translated = translatedChunks
        val result = buildString {
            appendLine(reason)
            appendLine()
            appendLine("Получено PCM: $bytes байт")
            appendLine("Распознано фрагментов: $chunks")
            appendLine("Переведено фрагментов: $translated")
            append(report.ifBlank { "Скорость ещё не измерена." })
        }
        LocalSpeechSettings.saveReport(app, result)
        handler.post { onFinished(result) }
    }

    /**
     * Same shutdown as finish, but it saves a shorter report and does not call onFinished.
     */
    fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        cancelNative()
        pcm.clear()
        audio.clear()
        LocalSpeechSettings.saveReport(
            app,
            "Тест остановлен пользователем или при смене канала.\n\n${report.ifBlank { "Скорость ещё не измерена." }}"
        )
    }

    /**
     * Any failure from abort is swallowed.
     */
    private fun cancelNative() {
        if (nativeReady.get()) runCatching { LocalWhisperBridge.abort() }
    }

    companion object {
        /**
         * Daemon threads, so a pending test does not keep the process alive.
         */
        private val worker = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "a4-speech-worker").apply { isDaemon = true }
        }
    }
}
