/*
 * Maps x to -1 in the left tenth of width, 1 in the right tenth, and 0 elsewhere or for invalid
 * input.
 */
package tv.aldaria.foundation.ui

fun mobileEdgeZone(x: Float, width: Float): Int = when {
    !x.isFinite() || !width.isFinite() || width <= 0f || x < 0f || x > width -> 0
    x <= width * 0.1f -> -1
    x >= width * 0.9f -> 1
    else -> 0
}
