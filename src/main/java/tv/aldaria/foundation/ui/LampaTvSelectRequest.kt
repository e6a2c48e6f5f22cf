/*
 * Parsed select request: id sent back to choose, title, row labels, long-press flag.
 */
package tv.aldaria.foundation.ui

data class LampaTvSelectRequest(
    val id: Int,
    val title: String,
    val items: List<String>,
    val longPress: Boolean,
)
