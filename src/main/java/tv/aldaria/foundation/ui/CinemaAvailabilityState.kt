/*
 * Five outcomes an availability check can report for a movie.
 */
package tv.aldaria.foundation.ui

enum class CinemaAvailabilityState { AVAILABLE, STALE, NO_MATCH, UNAVAILABLE, FAILED }
