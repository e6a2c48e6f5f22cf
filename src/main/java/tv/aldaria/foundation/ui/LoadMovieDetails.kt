/*
 * Fetches full movie details from the repository on the IO dispatcher, so callers may suspend from
 * the main thread.
 */
package tv.aldaria.foundation.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadMovieDetails(movie: CinemaMovie): CinemaMovie {
    return withContext(Dispatchers.IO) { NightMediaRepository.details(movie) }
}
