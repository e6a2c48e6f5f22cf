/*
 * Group style values: hue, an angular flag and a sample count, all defaulted.
 */
package tv.aldaria.foundation.ui

data class GroupVisualStyle(
    val hue: Float = 235f,
    val angular: Boolean = false,
    val samples: Int = 0
)
