package tv.aldaria.foundation.ui

/**
 * Pairs a movie with a position. Equality and copy cover both fields.
 */
data class LampaNativePlayback(val movie: CinemaMovie, val position: Long)
