/*
 * Holds a search query string together with a kind string.
 */
package tv.aldaria.foundation.ui

data class CinemaSearchIntent(val query: String, val kind: String)
