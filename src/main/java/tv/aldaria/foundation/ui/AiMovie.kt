/*
 * Describes a movie by id, title and source, with a year that may be null.
 */
package tv.aldaria.foundation.ui

internal data class AiMovie(
    val id: String,
    val title: String,
    val year: Int?,
    val source: String,
)
