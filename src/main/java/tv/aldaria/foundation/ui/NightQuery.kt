/*
 * Browse query parameters; the defaults mean page one of the default section with no filters.
 */
package tv.aldaria.foundation.ui

data class NightQuery(
    val section: String = "Популярное",
    val query: String = "",
    val page: Int = 1,
    val genre: String = "",
    val year: String = ""
)
