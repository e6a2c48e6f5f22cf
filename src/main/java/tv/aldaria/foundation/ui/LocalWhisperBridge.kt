/*
 * JNI entry points into the a4_whisper native library, which is loaded when the object is first
 * accessed. Recognizer and translator instances are passed around as Long handles, each with its
 * own release call.
 */
package tv.aldaria.foundation.ui

object LocalWhisperBridge {
    init { System.loadLibrary("a4_whisper") }
    external fun create(modelPath: String): Long
    external fun release(handle: Long)
    external fun abort()
    external fun transcribe(handle: Long, samples: FloatArray, language: String): ByteArray
    external fun createTranslator(modelDir: String, tokenizerPath: String): Long
    external fun releaseTranslator(handle: Long)
    external fun translate(handle: Long, utf8: ByteArray): ByteArray
    external fun nativeAbi(): String
}
