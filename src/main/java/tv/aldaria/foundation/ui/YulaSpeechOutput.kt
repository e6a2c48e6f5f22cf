/*
 * Speaks answers through the platform TextToSpeech engine with a Russian voice and reports
 * availability through the status callback. Setup finishes asynchronously: the engine's init
 * callback is reposted to the main handler, where handleInit sets ready. Text passed to speak()
 * before then is held, and only the latest such text is spoken once ready. If setup fails, the
 * held text is discarded.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale

class YulaSpeechOutput(
    context: Context,
    private val status: (String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private var ready = false
    private var closed = false
    private var waiting = ""
    private var engine: TextToSpeech? = null

    init {
        try {
            engine = TextToSpeech(context.applicationContext) { code -> main.post { handleInit(code) } }
        } catch (e: Exception) {
            status("Озвучивание недоступно. Ответы остаются на экране.")
        }
    }

    private fun handleInit(code: Int) {
        if (closed) return
        val localEngine = engine
        val localReady = runCatching {
            code == TextToSpeech.SUCCESS &&
                localEngine != null &&
                localEngine.setLanguage(Locale.forLanguageTag("ru-RU")) >= TextToSpeech.LANG_AVAILABLE
        }.getOrDefault(false)
        ready = localReady
        if (localReady) {
            runCatching {
                localEngine?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
            }
            // An empty status clears any earlier message.
            status("")
            val pending = waiting
            waiting = ""
            if (pending.isNotBlank()) speak(pending)
        } else {
            waiting = ""
            status("Русский голос недоступен на устройстве. Ответы остаются на экране.")
        }
    }

    fun speak(text: String) {
        if (closed) return
        if (!ready) {
            // Only the most recent text is kept, so earlier pending text is overwritten.
            waiting = text
            return
        }
        val result = runCatching {
            // QUEUE_FLUSH interrupts any answer still being spoken, and the text is cut to 900
            // characters. A null result, from a missing engine or an exception, is also reported
            // as a failure.
            engine?.speak(text.take(900), TextToSpeech.QUEUE_FLUSH, null, "yula-answer")
        }.getOrNull()
        if (result != TextToSpeech.SUCCESS) status("Не удалось озвучить ответ. Текст доступен на экране.")
    }

    fun stop() {
        waiting = ""
        runCatching { engine?.stop() }
    }

    fun close() {
        closed = true
        stop()
        runCatching { engine?.shutdown() }
        engine = null
    }
}
