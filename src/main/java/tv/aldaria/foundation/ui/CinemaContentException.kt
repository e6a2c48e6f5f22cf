/*
 * An IllegalStateException that carries a string code beside its message and cause.
 */
package tv.aldaria.foundation.ui

class CinemaContentException(val code: String, message: String, cause: Throwable? = null) :
    IllegalStateException(message, cause)
