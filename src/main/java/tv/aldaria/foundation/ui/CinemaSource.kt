/*
 * Immutable content source description; url defaults to empty and enabled to true.
 */
package tv.aldaria.foundation.ui

data class CinemaSource(
    val id: String,
    val name: String,
    val type: String,
    val url: String = "",
    val enabled: Boolean = true,
)
