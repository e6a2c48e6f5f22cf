/*
 * Lays out a short label across at most the given number of lines, shrinking the font until each
 * word and all rows fit the box width. Sizing runs once per change of text, width, font scale or
 * style inputs, and its result is drawn as separate single-line rows.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun MobileTileLabel(text: String, modifier: Modifier, color: Color = Color.White, size: TextUnit, lines: Int, bold: Boolean = false, minSize: TextUnit) {
    val measurer = rememberTextMeasurer(); val density = LocalDensity.current
    // Rows must measure within this pixel bound: the box width less one pixel, never below 1.
    BoxWithConstraints(modifier) { val widthPx = (with(density) { maxWidth.toPx() }.toInt() - 1).coerceAtLeast(1)
        val weight = if (bold) FontWeight.SemiBold else FontWeight.Normal; val fontScale = density.fontScale
        // Shrink the font one step at a time until every word fits the width and the rows fit the line limit, or the minimum size is reached.
        val fitted = remember<Pair<String, Float>>(text, widthPx, fontScale, size, lines, weight, minSize) { val words = text.trim().split(Regex("\\s+")).filter{it.isNotEmpty()}
            // The floor is the smallest of size, minSize and 11, so size 16 with minSize 14 can
            // shrink to 11, while a start size of 10 never shrinks.
            val minimum = minOf(size.value, minOf(minSize.value, 11f)); var fontSize = size.value
            while (true) { val style = TextStyle(fontSize = fontSize.sp, fontWeight = weight, lineHeight = (fontSize + 1f).sp); val rows = mutableListOf<String>(); var current = ""; var brokeLongWord = false
                // A word wider than the row forces a smaller size even when the row count fits,
                // though the word still gets its own row.
                for (word in words) { if (measurer.measure(word, style, softWrap = false, maxLines = 1).size.width > widthPx) brokeLongWord = true
                    val next = if (current.isEmpty()) word else "$current $word"
                    // Greedy wrap: a row's first word is always taken, and each later word joins
                    // only if the joined text fits, otherwise it starts the next row.
                    current = if (current.isEmpty() || measurer.measure(next, style, softWrap = false, maxLines = 1).size.width <= widthPx) next else { rows += current; word } }
                if (current.isNotEmpty()) rows += current
                // Blank text yields no rows and returns the start size on the first pass.
                val output = rows.joinToString("\n"); if (!brokeLongWord && rows.size <= lines || fontSize <= minimum) return@remember output to fontSize
                // Steps of 1 sp are clamped to the floor, so the pass at the floor always returns.
                fontSize = (fontSize - 1f).coerceAtLeast(minimum) }; error("unreachable") }
        val rows = fitted.first.split('\n')
        // When rows exceed the limit, the last drawn row gets an ellipsis, and any row still too
        // wide is cut with one.
        Column(Modifier.fillMaxWidth()) { rows.take(lines.coerceAtLeast(1)).forEachIndexed { index, row -> val displayed = if (index == lines - 1 && rows.size > lines) "$row…" else row
            BasicText(displayed, modifier = Modifier.fillMaxWidth(), style = TextStyle(color = color, fontSize = fitted.second.sp, fontWeight = weight, lineHeight = (fitted.second + 1f).sp), overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1) } }
    }
}
