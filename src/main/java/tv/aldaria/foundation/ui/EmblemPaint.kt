/*
 * Shares one anti-aliased, bold, centre-aligned text Paint for drawing emblem labels on a canvas.
 */
package tv.aldaria.foundation.ui

import android.graphics.Paint
import android.graphics.Typeface

internal object EmblemPaint {
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif-medium", Typeface.BOLD); textAlign = Paint.Align.CENTER }
}
