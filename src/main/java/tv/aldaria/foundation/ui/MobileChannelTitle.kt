/*
 * Renders a channel name as at most two single-line rows of white semibold text, choosing the
 * largest size of 13, 12 or 11 sp and a line break that fit the available width. The composable
 * turns its width into pixels, asks fitTitle for the text with an optional newline and a font
 * size, and caches that per name, width and font scale. fitTitle tries each size in turn: the
 * whole text on one line, then the best natural break, and at 11 sp a binary-searched balanced
 * split.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlin.math.max

@Composable
fun MobileChannelTitle(
    name: String,
    modifier: Modifier,
) {
    val measurer = rememberTextMeasurer()
    val density = androidx.compose.ui.platform.LocalDensity.current
    BoxWithConstraints(modifier = modifier) {
        // The limit is one pixel under the box width and never below 1, so a zero-width box still
        // gives a positive limit.
        val maxPixels = with(density) { maxWidth.toPx().toInt() - 1 }.coerceAtLeast(1)
        // Font scale is a key because measured text widths change with it even when the pixel
        // width stays the same.
        val title = androidx.compose.runtime.remember(name, maxPixels, density.fontScale) {
            fitTitle(name, maxPixels, measurer)
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // fitTitle inserts at most one newline and collapses all other whitespace, so this
            // yields one or two lines; any line still too wide is ellipsized.
            title.first.split('\n').take(2).forEach { line ->
                BasicText(
                    text = line,
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(
                        color = Color.White,
                        fontSize = title.second.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = (title.second + 1f).sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * Returns the text, possibly with one newline, and its font size; a name shorter than four
 * characters that never fits keeps the initial unsplit 11 sp result.
 */
private fun fitTitle(name: String, maxPixels: Int, measurer: TextMeasurer): Pair<String, Float> {
    val normalized = name.trim().replace("\\s+".toRegex(), " ")
    var result = normalized to 11f
    // For "News Now" at index 4 this gives "News\nNow", because spaces on both sides of the cut
    // are trimmed.
    fun split(index: Int): String = normalized.take(index).trimEnd() + "\n" + normalized.drop(index).trimStart()
    for (fontSize in listOf(13f, 12f, 11f)) {
        // A fresh cache for each size, since widths measured in one style do not apply to another.
        val widths = LinkedHashMap<String, Int>()
        fun pixels(style: TextStyle, text: String): Int = widths.getOrPut(text) {
            measurer.measure(text, style, softWrap = false, maxLines = 1).size.width
        }
        val style = TextStyle(fontSize = fontSize.sp, fontWeight = FontWeight.SemiBold)
        if (pixels(style, normalized) <= maxPixels) {
            result = normalized to fontSize
            break
        }
        // Break points are spaces, '|' or '/' (kept at the start of line two), or a lower-to-upper
        // case change; the range keeps at least two characters on each side.
        val candidates = (2 until normalized.length - 1).filter { index ->
            normalized[index].isWhitespace() || normalized[index] in "|/" ||
                (normalized[index].isUpperCase() && normalized[index - 1].isLowerCase())
        }
        val needed: (Int) -> Int = { index ->
            maxOf(
                pixels(style, normalized.take(index).trimEnd()),
                pixels(style, normalized.drop(index).trimStart()),
            )
        }
        // Picks the break whose wider half is narrowest; if even that overflows, the next smaller
        // size is tried.
        val best = candidates.minByOrNull(needed)
        if (best != null && needed(best) <= maxPixels) {
            result = split(best) to fontSize
            break
        }
        // Last resort at 11 sp: split at any character and accept the result even if it overflows.
        if (fontSize == 11f && normalized.length >= 4) {
            var left = 2
            var right = normalized.length - 2
            // Finds the first index where the left part is at least as wide as the right part,
            // relying on widths growing with length.
            while (left < right) {
                val middle = (left + right) / 2
                if (
                    pixels(style, normalized.take(middle)) <
                    pixels(style, normalized.drop(middle))
                ) {
                    left = middle + 1
                } else {
                    right = middle
                }
            }
            // Checks up to two indices on each side of the crossover, limited to 2..length-2,
            // because trimming can make a neighbour narrower.
            val optimal = (max(left - 2, 2)..minOf(left + 2, normalized.length - 2)).minByOrNull(needed) ?: left
            result = split(optimal) to fontSize
        }
    }
    return result
}
