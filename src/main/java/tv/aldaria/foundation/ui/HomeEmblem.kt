/*
 * Draws an emblem on a Canvas in the accent colour with white highlights, picking the glyph from
 * the title and falling back to a screen with a play triangle for any other title.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform

@Composable
fun HomeEmblem(title: String, accent: Color, modifier: Modifier) {
    Canvas(modifier) {
        // Glyphs are drawn in a 100x100 coordinate space scaled to the canvas.
        withTransform({ scale(size.width / 100f, size.height / 100f, Offset.Zero) }) {
            // Matching is exact and case-sensitive. Scaling is per axis, so a non-square canvas
            // stretches every glyph.
            when (title) {
                "AI" -> {
                    val p = Path().apply { moveTo(50f, 13f); lineTo(85f, 76f); lineTo(15f, 76f); close() }
                    // Each vertex gets a spoke to the centre at (50,52), then a dot drawn after it
                    // so the dot caps the spoke end.
                    drawPath(p, accent, style = Stroke(4f)); listOf(Offset(50f, 13f), Offset(85f, 76f), Offset(15f, 76f)).forEach { drawLine(accent, it, Offset(50f, 52f), 3f); drawCircle(accent, 7f, it) }
                    // Drawn last so the white ring and centre dot sit over the spokes.
                    drawCircle(Color.White, 12f, Offset(50f, 52f), style = Stroke(4f)); drawCircle(accent, 4f, Offset(50f, 52f))
                }
                "Кино" -> drawCategoryGlyph("cinema")
                "Поиск" -> { drawCircle(accent, 26f, Offset(42f, 42f), style = Stroke(6f)); drawLine(accent, Offset(62f, 62f), Offset(86f, 86f), 9f); drawLine(Color.White, Offset(30f, 42f), Offset(54f, 42f), 3f); drawLine(Color.White, Offset(42f, 30f), Offset(42f, 54f), 3f) }
                else -> {
                    drawRoundRect(accent, Offset(10f, 19f), Size(80f, 57f), CornerRadius(10f), Stroke(5f))
                    drawPath(Path().apply { moveTo(40f, 33f); lineTo(63f, 47f); lineTo(40f, 62f); close() }, Color.White)
                    // Stand: a bar at y 86 and a neck down to it from the screen's bottom edge at
                    // y 76.
                    drawLine(accent, Offset(34f, 86f), Offset(66f, 86f), 5f); drawLine(accent, Offset(50f, 76f), Offset(50f, 86f), 4f)
                }
            }
        }
    }
}
