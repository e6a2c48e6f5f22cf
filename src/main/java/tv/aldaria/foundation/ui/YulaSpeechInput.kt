/*
 * Runs one speech-recognition session at a time and reports phase changes, partial text, final
 * candidates or a user-facing error through the constructor callbacks. start() raises a generation
 * token that the new listener captures, and release() raises it again, so callbacks or timeouts
 * from an earlier session fail current() and are dropped. Every way a session ends goes through
 * release(), which also reports IDLE: results, error, the 20-second timeout, cancel, close, or a
 * failed start. start() must run on the main looper, and the timeout is posted to the same
 * handler.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

class YulaSpeechInput(
    context: Context,
    private val onPhase: (YulaListeningPhase) -> Unit,
    private val onPartial: (String) -> Unit,
    private val onFinal: (List<String>) -> Unit,
    private val onError: (String) -> Unit,
    private val available: () -> Boolean = { SpeechRecognizer.isRecognitionAvailable(context) },
    private val factory: (RecognitionListener) -> YulaRecognizer =
        { listener -> AndroidYulaRecognizer(context, listener) },
    private val main: Handler = Handler(Looper.getMainLooper()),
) {
    private var engine: YulaRecognizer? = null
    private var timeout: Runnable? = null
    private var generation = 0L
    // Once set, start() returns false for good.
    private var closed = false

    // Callbacks from a session that has since been released carry an outdated token and are ignored.
    private fun current(token: Long): Boolean = !closed && engine != null && token == generation

    private fun release(cancel: Boolean) {
        // The token is raised first so that any callback fired by cancel() or destroy() below
        // already sees itself as stale.
        generation += 1
        timeout?.let(main::removeCallbacks)
        timeout = null
        val active = engine
        engine = null
        if (cancel) runCatching { active?.cancel() }
        runCatching { active?.destroy() }
        onPhase(YulaListeningPhase.IDLE)
    }

    fun start(): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return false
        // A running session counts as success, and no second recognizer is created.
        if (engine != null) return true
        // An availability check that throws is treated as unavailable.
        if (!runCatching { available() }.getOrDefault(false)) return false

        val token = generation + 1
        generation = token

        val listener = object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                if (current(token)) onPhase(YulaListeningPhase.LISTENING)
            }

            override fun onBeginningOfSpeech() {
                if (current(token)) onPhase(YulaListeningPhase.LISTENING)
            }

            override fun onEndOfSpeech() {
                if (current(token)) onPhase(YulaListeningPhase.DECODING)
            }

            override fun onPartialResults(partialResults: Bundle?) {
                if (!current(token)) return
                partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.takeIf(String::isNotBlank)
                    ?.let { onPartial(it.take(300)) }
            }

            override fun onResults(results: Bundle?) {
                if (!current(token)) return
                // For example, ["  да ", "да", ""] becomes ["да"]. At most five distinct non-blank
                // candidates are kept.
                val candidates = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    .orEmpty()
                    .map(String::trim)
                    .filter(String::isNotBlank)
                    .distinct()
                    .take(5)
                // The session is released before the callbacks run, so a callback that calls
                // start() gets a fresh session instead of hitting the engine != null shortcut.
                // Nothing is cancelled here because recognition has already finished.
                release(false)
                if (candidates.isEmpty()) {
                    // The qualified call reaches the constructor callback, not the listener's own
                    // onError(Int).
                    this@YulaSpeechInput.onError("Не удалось разобрать речь. Попробуйте ещё раз.")
                } else if (candidates.first().length > 300) {
                    this@YulaSpeechInput.onError("Команда слишком длинная. Скажите короче или используйте поиск.")
                } else {
                    onFinal(candidates.filter { it.length <= 300 })
                }
            }

            override fun onError(error: Int) {
                if (!current(token)) return
                release(true)
                this@YulaSpeechInput.onError(yulaSpeechError(error))
            }

            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
        }

        return try {
            // PREPARING is reported before the factory runs. If the factory or engine start
            // throws, release() reports IDLE and start() returns false.
            onPhase(YulaListeningPhase.PREPARING)
            engine = factory(listener)
            val timer = Runnable {
                if (current(token)) {
                    release(true)
                    onError("Микрофон не получил ответ вовремя. Нажмите и попробуйте ещё раз.")
                }
            }
            // If no result or error arrives within 20 seconds, the timer cancels the session and
            // reports an error. Otherwise release() removes it.
            main.postDelayed(timer, 20_000L)
            timeout = timer
            engine?.start()
            true
        } catch (e: Exception) {
            release(true)
            false
        }
    }

    fun cancel() {
        release(true)
    }

    fun close() {
        closed = true
        release(true)
    }
}

/**
 * Maps SpeechRecognizer error codes to Russian user messages. Any unlisted code gets the generic
 * message.
 */
fun yulaSpeechError(code: Int): String = when (code) {
    SpeechRecognizer.ERROR_AUDIO -> "Микрофон недоступен. Закройте другое приложение, использующее микрофон, и повторите."
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Разрешите доступ к микрофону в настройках приложения."
    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
        "Русский язык недоступен в службе распознавания. Проверьте её настройки."
    SpeechRecognizer.ERROR_NETWORK,
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
    SpeechRecognizer.ERROR_SERVER ->
        "Служба распознавания не отвечает. Проверьте интернет или введите команду текстом."
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
        "Служба распознавания занята. Нажмите и попробуйте ещё раз."
    SpeechRecognizer.ERROR_NO_MATCH,
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
        "Не удалось разобрать речь. Нажмите и скажите команду ещё раз."
    else -> "Не удалось распознать команду. Попробуйте ещё раз или введите её текстом."
}
