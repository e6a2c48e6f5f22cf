/*
 * One browse result: movies, whether more pages follow, answering backend and message.
 */
package tv.aldaria.foundation.ui

data class NightPage(
    val movies: List<CinemaMovie>,
    val hasMore: Boolean,
    val backend: String,
    val message: String = "",
)
