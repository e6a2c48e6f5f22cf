package tv.aldaria.foundation.ui

import android.content.Context
import android.content.Intent
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/** YulaRecognizer over the system SpeechRecognizer: Russian free-form speech with partial results. Main thread only. */
class AndroidYulaRecognizer(context: Context, listener: RecognitionListener) : YulaRecognizer {
    private val recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply { setRecognitionListener(listener) }

    override fun start() {
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5),
        )
    }

    override fun cancel() = recognizer.cancel()

    override fun destroy() = recognizer.destroy()
}
