/*
 * Pure helpers for retry backoff, grid navigation, tile sizing, column limits, failure
 * classification and stall detection. adaptiveGridMetrics and safeGridColumns depend on
 * recommendedGridColumns, which uses the same 8-unit gap and 2-unit padding.
 */
package tv.aldaria.foundation.ui

import kotlin.math.min

/**
 * The attempt is clamped to 1..4, so delays are 2000, 4000, 8000, then 15000 instead of 16000. An
 * attempt of 0 also gives 2000.
 */
fun recoveryDelay(attempt: Int): Long = (1_000L shl attempt.coerceIn(1, 4)).coerceAtMost(15_000L)

fun gridTarget(index: Int, count: Int, columns: Int, code: Int): Int {
    if (count <= 0) return 0
    // columns must be positive or the division fails.
    val rows = (count + columns - 1) / columns
    val row = index / columns
    val col = index % columns
    // Code 21 steps back and 22 steps forward through the whole list with wraparound. Codes 20 and
    // 19 change the row with wraparound and are clamped to the last item. For count 7, columns 3
    // and index 5, code 20 computes 6+2=8, which becomes 6.
    return when (code) {
        21 -> (index - 1 + count) % count
        22 -> (index + 1) % count
        20 -> min(((row + 1) % rows) * columns + col, count - 1)
        19 -> min(((row - 1 + rows) % rows) * columns + col, count - 1)
        else -> index
    }
}

fun adaptiveGridMetrics(
    width: Float,
    height: Float,
    minimumWidth: Float,
    minimumHeight: Float,
    fontScale: Float,
    count: Int,
    preferredColumns: Int? = null,
    stretchRows: Boolean = true,
    // Width-to-height ratio of a tile; when set, tile height follows the tile width.
    templateRatio: Float? = null,
): GridMetrics {
    val gap = 8f
    val padding = 2f
    val usableWidth = (width - padding * 2f).coerceAtLeast(1f)
    val usableHeight = (height - padding * 2f).coerceAtLeast(1f)
    val safeScale = fontScale.coerceAtLeast(1f)
    val maxColumns = recommendedGridColumns(width, minimumWidth, safeScale)
    // A preferred column count is capped at the width-based maximum, except with templateRatio,
    // where it is capped at 12.
    val cols = preferredColumns?.coerceIn(1, if (templateRatio == null) maxColumns else 12) ?: maxColumns
    if (templateRatio != null) {
        val tileWidth = (usableWidth - gap * (cols - 1)) / cols
        // Narrow tiles get a taller minimum height.
        val minHeight = maxOf(minimumHeight, if (tileWidth < 215f) 112f else minimumHeight) * safeScale
        var tileHeight = maxOf(minHeight, tileWidth / templateRatio)
        val maxVisibleRows = ((usableHeight + gap) / (minHeight + gap)).toInt().coerceAtLeast(1)
        val neededRows = ((count + cols - 1) / cols).coerceAtLeast(1)
        // rint rounds halves to even, so 2.5 rows becomes 2.
        val idealRows = ((usableHeight + gap) / (tileHeight + gap))
            .let { Math.rint(it.toDouble()).toFloat().toInt().coerceIn(1, maxVisibleRows) }
        val rows = minOf(idealRows, neededRows)
        // When the items fill the visible rows, tiles stretch to the available height.
        if (neededRows >= idealRows) {
            tileHeight = ((usableHeight - gap * (rows - 1)) / rows).coerceAtLeast(1f)
        }
        return GridMetrics(
            cols,
            rows,
            tileHeight,
            tileHeight * rows + gap * (rows - 1) + padding * 2f,
            gap,
        )
    }

    val minTileHeight = minimumHeight * safeScale
    val visibleRows = ((usableHeight + gap) / (minTileHeight + gap)).toInt().coerceAtLeast(1)
    val neededRows = ((count + cols - 1) / cols).coerceAtLeast(1)
    val rows = minOf(visibleRows, neededRows)
    // For height 500, usable height is 496, minTileHeight 100 gives 4 visible rows, and 20 items
    // in 4 columns need 5 rows. Rows become 4 and tiles stretch to (496-24)/4=118.
    val tileHeight = if (!stretchRows || rows < visibleRows) {
        minTileHeight
    } else {
        ((usableHeight - gap * (rows - 1)) / rows).coerceAtLeast(1f)
    }
    return GridMetrics(
        columns = cols,
        rows = rows,
        tileHeight = tileHeight,
        gridHeight = (tileHeight * rows) + gap * (rows - 1) + padding * 2f,
        gap = gap,
    )
}

/**
 * Code 2004 is permanent only with a listed HTTP status; a null status gives false.
 */
fun archiveFailureIsPermanent(code: Int, httpStatus: Int? = null): Boolean =
    code in setOf(
        3001,
        3002,
        3003,
        3004,
    ) || (code == 2004 && httpStatus in setOf(400, 401, 403, 404, 410))

fun recommendedGridColumns(width: Float, minimumWidth: Float, fontScale: Float): Int {
    val gap = 8f
    val padding = 2f
    val usableWidth = (width - padding * 2f).coerceAtLeast(1f)
    val scale = fontScale.coerceAtLeast(1f)
    // For width 1000, minimumWidth 200 and scale 1: (996+8)/208 is about 4.8, which truncates to
    // 4.
    return ((usableWidth + gap) / (minimumWidth * scale + gap)).toInt().coerceIn(1, 12)
}

fun safeGridColumns(
    requested: Int,
    width: Float,
    minimumWidth: Float,
    fontScale: Float,
): Int = requested.coerceIn(1, recommendedGridColumns(width, minimumWidth, fontScale))

// Stalled after 20 s of buffering, or 20 s without progress while ready and meant to play.
fun playbackStalled(
    bufferingFor: Long,
    positionStillFor: Long,
    readyAndShouldPlay: Boolean,
): Boolean = bufferingFor > 20_000L ||
    (readyAndShouldPlay && positionStillFor > 20_000L)
