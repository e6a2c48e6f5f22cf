/*
 * Draws a small flag clipped to a wavy cloth outline and shaded so it looks folded. The clip and
 * the overlay sit on the Box, so either flag drawn inside, the vector one from drawCategoryFlag or
 * SystemFlag, gets the same outline and shading.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform

/**
 * The top edge starts at 12% of the height and bows upward through a control point above the
 * bounds, and the bottom edge mirrors it, so the right edge spans only 10% to 86% of the height.
 */
private val wavingFlagShape = GenericShape { size, _ ->
    moveTo(0f, size.height * .12f)
    cubicTo(size.width * .32f, -size.height * .12f, size.width * .63f, size.height * .32f, size.width, size.height * .10f)
    lineTo(size.width, size.height * .86f)
    cubicTo(size.width * .65f, size.height * 1.10f, size.width * .35f, size.height * .70f, 0f, size.height * .93f)
    close()
}

@Composable
fun CompactWavingFlag(code: String, modifier: Modifier) {
    Box(
        modifier.clip(wavingFlagShape).drawWithContent {
            drawContent()
            // Drawn after drawContent so the alternating dark and light bands lie over the flag as
            // fold shading, while the transparent middle stop leaves the centre untouched.
            drawRect(Brush.horizontalGradient(listOf(Color(0x28000000), Color(0x55FFFFFF), Color.Transparent, Color(0x48000000), Color(0x30FFFFFF))))
            drawLine(Color(0x65FFFFFF), Offset(0f, size.height * .12f), Offset(size.width * .30f, size.height * .08f), strokeWidth = 1f)
        },
        contentAlignment = Alignment.TopStart
    ) {
        if (code in CountryNames.vectorCountries) {
            // Vector flags are drawn in an 84x60 design space offset by (8, 20)
            val flag: DrawScope.() -> Unit = remember(code) { { withTransform({ scale(size.width / 84f, size.height / 60f, Offset.Zero); translate(-8f, -20f) }) { drawCategoryFlag(code) } } }
            Canvas(Modifier.fillMaxSize(), flag)
        }
        else SystemFlag(code, Modifier.fillMaxSize(), true)
    }
}
