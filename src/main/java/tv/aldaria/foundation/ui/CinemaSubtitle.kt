/*
 * Describes one subtitle track by URL. Its label, language and mime are optional.
 */
package tv.aldaria.foundation.ui

data class CinemaSubtitle(
    val url: String,
    val label: String = "Субтитры",
    val language: String = "",
    val mime: String = "",
)
