/*
 * Immutable snapshot of the catalog list, its paging position, reported backend and user message.
 */
package tv.aldaria.foundation.ui

data class NightMediaState(
    val movies: List<CinemaMovie> = emptyList(),
    val loading: Boolean = false,
    val hasMore: Boolean = false,
    val nextPage: Int = 1,
    val backend: String = "auto",
    val message: String = "",
    val addedCount: Int = 0,
)
