/*
 * Declares the start, cancel and destroy controls that a recognizer implementation provides.
 */
package tv.aldaria.foundation.ui

interface YulaRecognizer {
    fun cancel()

    fun destroy()

    fun start()
}
