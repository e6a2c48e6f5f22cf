package tv.aldaria.foundation.ui

/**
 * An IllegalStateException subtype carrying only a message, catchable on its own.
 */
class CinemaUnavailableException(message: String) : IllegalStateException(message)
