/*
 * Checks a batch of movies concurrently and records each result under its movie id.
 */
package tv.aldaria.foundation.ui

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadAvailability(
    batch: List<CinemaMovie>,
    context: Context,
    libraryAvailability: SnapshotStateMap<String, CinemaAvailabilityResult>,
) {
    // Writes happen only after every check finishes, so a failing check leaves the map untouched.
    val results = batch.map { movie -> async { checkAvailability(context, movie) } }.awaitAll()
    results.forEach { (movieId, result) -> libraryAvailability[movieId] = result }
}
