/*
 * Pairs an availability state with its movie and message; verifiedAt defaults to 0.
 */
package tv.aldaria.foundation.ui

data class CinemaAvailabilityResult(
    val state: CinemaAvailabilityState,
    val movie: CinemaMovie,
    val message: String,
    val verifiedAt: Long = 0,
)
