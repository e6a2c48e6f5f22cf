/*
 * Launches a forced availability check for the current movie, stores the refreshed movie, then
 * either exposes it as the variants value when available or shows the returned message.
 */
package tv.aldaria.foundation.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun checkMovieAvailability(
    scope: CoroutineScope,
    context: Context,
    playbackBusy: MutableState<Boolean>,
    message: MutableState<String>,
    movie: MutableState<CinemaMovie>,
    variants: MutableState<CinemaMovie?>,
) {
    scope.launch {
        playbackBusy.value = true
        // Clears any earlier message so a stale one is not shown during or after the new check.
        message.value = ""
        try {
            val result = CinemaAvailability.check(
                context,
                movie.value,
                force = true,
            )
            movie.value = result.movie
            if (result.state == CinemaAvailabilityState.AVAILABLE) {
                variants.value = result.movie
            } else {
                message.value = result.message
            }
        } finally {
            // Runs in finally, so the busy flag is reset even if the check throws.
            playbackBusy.value = false
        }
    }
}
