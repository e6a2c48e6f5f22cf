/*
 * One loaded batch of movies, plus a flag for more and an optional warning.
 */
package tv.aldaria.foundation.ui

data class CinemaPage(val movies: List<CinemaMovie>, val hasMore: Boolean = false, val warning: String? = null)
