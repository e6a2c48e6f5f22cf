/*
 * Checks one movie's availability and returns the result keyed by movie id.
 */
package tv.aldaria.foundation.ui

import android.content.Context

internal suspend fun checkAvailability(
    context: Context,
    movie: CinemaMovie,
): Pair<String, CinemaAvailabilityResult> = movie.id to CinemaAvailability.check(context, movie)
