/*
 * Grid column and row counts with tile height, grid height and gap.
 */
package tv.aldaria.foundation.ui

data class GridMetrics(
    val columns: Int,
    val rows: Int,
    val tileHeight: Float,
    val gridHeight: Float,
    val gap: Float
)
