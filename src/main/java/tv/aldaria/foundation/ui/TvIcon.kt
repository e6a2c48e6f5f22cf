package tv.aldaria.foundation.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.geometry.CornerRadius

/** Line glyph of [sym] drawn into the whole of [modifier]'s box. */
@Composable
fun TvIcon(sym: TvSymbol, tint: Color = Color.White, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val s = minOf(size.width, size.height)
        if (s <= 0f) return@Canvas
        // Glyphs are drawn on a 24-unit square centred in the box.
        translate((size.width - s) / 2f, (size.height - s) / 2f) { scale(s / 24f, s / 24f, Offset.Zero) { glyph(sym, tint) } }
    }
}

private fun DrawScope.glyph(sym: TvSymbol, c: Color) {
    val line = Stroke(width = 2f, cap = StrokeCap.Round)
    fun l(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(c, Offset(x1, y1), Offset(x2, y2), 2f, StrokeCap.Round)
    fun poly(vararg p: Float, close: Boolean = false, fill: Boolean = false) {
        val path = Path().apply { moveTo(p[0], p[1]); for (i in 2 until p.size step 2) lineTo(p[i], p[i + 1]); if (close) close() }
        if (fill) drawPath(path, c) else drawPath(path, c, style = line)
    }
    fun heart(x: Float, y: Float, k: Float) = drawPath(Path().apply {
        moveTo(x, y + 7f * k)
        cubicTo(x - 9f * k, y + 1f * k, x - 5f * k, y - 7f * k, x, y - 3f * k)
        cubicTo(x + 5f * k, y - 7f * k, x + 9f * k, y + 1f * k, x, y + 7f * k)
    }, c)
    when (sym) {
        TvSymbol.HEART -> heart(12f, 12f, 1.1f)
        TvSymbol.DOUBLE_HEART -> { heart(9f, 11f, 0.8f); heart(15f, 13f, 0.8f) }
        TvSymbol.LOCK -> { drawRect(c, Offset(5f, 11f), Size(14f, 10f)); drawArc(c, 180f, 180f, false, Offset(8f, 4f), Size(8f, 12f), style = line) }
        TvSymbol.AUDIO -> { poly(4f, 9f, 8f, 9f, 13f, 5f, 13f, 19f, 8f, 15f, 4f, 15f, close = true, fill = true); drawArc(c, -50f, 100f, false, Offset(11f, 7f), Size(10f, 10f), style = line) }
        TvSymbol.EPG -> { drawRect(c, Offset(3f, 5f), Size(18f, 15f), style = line); l(3f, 10f, 21f, 10f); l(9f, 10f, 9f, 20f) }
        TvSymbol.INFO -> { drawCircle(c, 9f, Offset(12f, 12f), style = line); l(12f, 11f, 12f, 17f); drawCircle(c, 1.2f, Offset(12f, 7.5f)) }
        TvSymbol.ALL -> for (x in 0..1) for (y in 0..1) drawRect(c, Offset(4f + x * 9f, 4f + y * 9f), Size(7f, 7f))
        TvSymbol.HISTORY -> { drawArc(c, -60f, 300f, false, Offset(3f, 3f), Size(18f, 18f), style = line); l(12f, 7f, 12f, 12f); l(12f, 12f, 16f, 14f) }
        TvSymbol.BACK -> { poly(14f, 5f, 7f, 12f, 14f, 19f); l(7f, 12f, 20f, 12f) }
        TvSymbol.ADD -> { l(12f, 4f, 12f, 20f); l(4f, 12f, 20f, 12f) }
        TvSymbol.LINK -> { drawRoundRect(c, Offset(2f, 9f), Size(11f, 6f), CornerRadius(3f), style = line); drawRoundRect(c, Offset(11f, 9f), Size(11f, 6f), CornerRadius(3f), style = line) }
        TvSymbol.FILE -> { poly(6f, 3f, 14f, 3f, 19f, 8f, 19f, 21f, 6f, 21f, close = true); poly(14f, 3f, 14f, 8f, 19f, 8f) }
        TvSymbol.EDIT -> { l(5f, 19f, 17f, 7f); l(15f, 5f, 19f, 9f); l(4f, 20f, 7f, 20f) }
        TvSymbol.DELETE -> { l(4f, 6f, 20f, 6f); poly(6f, 6f, 7f, 21f, 17f, 21f, 18f, 6f); l(10f, 3f, 14f, 3f) }
        TvSymbol.SETTINGS -> { drawCircle(c, 3f, Offset(12f, 12f), style = line); for (i in 0 until 8) { val a = Math.toRadians(i * 45.0); l(12f + 6f * kotlin.math.cos(a).toFloat(), 12f + 6f * kotlin.math.sin(a).toFloat(), 12f + 9f * kotlin.math.cos(a).toFloat(), 12f + 9f * kotlin.math.sin(a).toFloat()) } }
        TvSymbol.REFRESH -> { drawArc(c, 20f, 290f, false, Offset(4f, 4f), Size(16f, 16f), style = line); poly(20f, 4f, 20f, 10f, 14f, 10f) }
        TvSymbol.PAUSE -> { drawRect(c, Offset(6f, 5f), Size(4f, 14f)); drawRect(c, Offset(14f, 5f), Size(4f, 14f)) }
        TvSymbol.PLAY -> poly(7f, 4f, 19f, 12f, 7f, 20f, close = true, fill = true)
        TvSymbol.REWIND -> { poly(12f, 6f, 4f, 12f, 12f, 18f, close = true, fill = true); poly(20f, 6f, 12f, 12f, 20f, 18f, close = true, fill = true) }
        TvSymbol.FORWARD -> { poly(4f, 6f, 12f, 12f, 4f, 18f, close = true, fill = true); poly(12f, 6f, 20f, 12f, 12f, 18f, close = true, fill = true) }
        TvSymbol.LIVE -> { drawCircle(c, 3f, Offset(12f, 12f)); drawArc(c, 135f, 90f, false, Offset(4f, 4f), Size(16f, 16f), style = line); drawArc(c, -45f, 90f, false, Offset(4f, 4f), Size(16f, 16f), style = line) }
        TvSymbol.SEARCH -> { drawCircle(c, 6f, Offset(10f, 10f), style = line); l(14.5f, 14.5f, 20f, 20f) }
        TvSymbol.BELL -> { poly(6f, 17f, 7f, 10f, 12f, 5f, 17f, 10f, 18f, 17f, close = true); l(4f, 17f, 20f, 17f); drawCircle(c, 1.6f, Offset(12f, 20f)) }
        TvSymbol.CLOSE -> { l(6f, 6f, 18f, 18f); l(18f, 6f, 6f, 18f) }
        TvSymbol.KEY -> { drawCircle(c, 4f, Offset(8f, 12f), style = line); l(12f, 12f, 21f, 12f); l(18f, 12f, 18f, 16f); l(21f, 12f, 21f, 15f) }
    }
}
