/*
 * Shows a country flag by code. Compact mode uses CompactWavingFlag, the twelve listed codes use
 * bundled drawables through NightIcon, and other codes get a square box sized to the constraints.
 * Inside that box, codes outside CountryNames.vectorCountries fall back to SystemFlag, while the
 * rest are painted by drawCategoryFlag, clipped to a waving cloth outline and shaded by two
 * gradients.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import tv.aldaria.foundation.R

@Composable
fun NightFlag(code: String, modifier: Modifier, compact: Boolean = false) {
    // The match is case-insensitive, so "us" finds the US drawable; unlisted codes yield null and
    // go to the fallback branch.
    val icon = when (code.uppercase()) {
        "AM" -> R.drawable.graphite_flag_am
        "AZ" -> R.drawable.graphite_flag_az
        "BG" -> R.drawable.graphite_flag_bg
        "BR" -> R.drawable.graphite_flag_br
        "BY" -> R.drawable.graphite_flag_by
        "DE" -> R.drawable.graphite_flag_de
        "GB" -> R.drawable.graphite_flag_gb
        "GE" -> R.drawable.graphite_flag_ge
        "HU" -> R.drawable.graphite_flag_hu
        "RU" -> R.drawable.graphite_flag_ru
        "UA" -> R.drawable.graphite_flag_ua
        "US" -> R.drawable.graphite_flag_us
        else -> null
    }
    // Compact takes priority, so even codes with a drawable render through CompactWavingFlag.
    if (compact) CompactWavingFlag(code, modifier)
    else if (icon != null) NightIcon(icon, modifier)
    else BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The square side is capped at 92dp: with maxWidth 200dp and maxHeight 60dp it is 60dp.
        val flagSize = minOf(maxWidth, 92.dp, maxHeight)
        if (!CountryNames.vectorCountries.contains(code)) SystemFlag(code, Modifier.size(flagSize, flagSize))
        else Canvas(
            Modifier.size(flagSize, flagSize),
            // Vector flag clipped to a waving cloth shape, with light and shadow overlays
            remember<DrawScope.() -> Unit>(code) {
                {
                    // Maps a 100×100 unit space into the canvas: x 0..100 lands at 9%..91% of the
                    // width, and y lands at 22.5%..77.5% of the height.
                    withTransform({
                        translate(size.width * 0.09f, size.height * 0.225f)
                        scale(size.width * 0.82f / 100f, size.height * 0.55f / 100f, Offset.Zero)
                    }) {
                        // The cloth outline in unit space has a curved top edge running from y 6
                        // to 5 and a bottom edge from 91 to 95, with control points above and
                        // below the box producing the wave.
                        val wavePath = Path().apply {
                            moveTo(0f, 6f)
                            cubicTo(32f, -12f, 63f, 25f, 100f, 5f)
                            lineTo(100f, 91f)
                            cubicTo(65f, 110f, 35f, 76f, 0f, 95f)
                            close()
                        }
                        clipPath(wavePath, ClipOp.Intersect) {
                            withTransform({
                                // Scaling by 1/0.84 and 1/0.6 after shifting by (-8, -20) makes
                                // the region x 8..92, y 20..80 of drawCategoryFlag's coordinates
                                // fill the 100-unit box.
                                scale(1.1904762f, 1.6666666f, Offset.Zero)
                                translate(-8f, -20f)
                            }) { drawCategoryFlag(code) }
                            // The shading is drawn inside the clip, so its light and dark stripes
                            // tint only the cloth shape.
                            drawRect(
                                brush = Brush.horizontalGradient(
                                    listOf(
                                        Color(0x33000000),
                                        Color(0x55FFFFFF),
                                        Color.Transparent,
                                        Color(0x66000000),
                                        Color(0x22FFFFFF)
                                    )
                                ),
                                size = Size(100f, 100f)
                            )
                            drawRect(
                                brush = Brush.verticalGradient(
                                    listOf(Color(0x20FFFFFF), Color.Transparent, Color(0x33000000))
                                ),
                                size = Size(100f, 100f)
                            )
                        }
                    }
                }
            }
        )
    }
}
