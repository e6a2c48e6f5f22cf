/*
 * Holds one playable stream's URL with optional metadata. Every other field defaults to zero, an
 * empty string or an empty collection, except translation.
 */
package tv.aldaria.foundation.ui

data class CinemaStream(
    val url: String,
    val height: Int = 0,
    val translation: String = "Основная",
    val label: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val headers: Map<String, String> = emptyMap(),
    val mime: String = "",
    val subtitles: List<CinemaSubtitle> = emptyList(),
    val audioNames: List<String> = emptyList(),
    val width: Int = 0,
    val videoCodec: String = "",
)
