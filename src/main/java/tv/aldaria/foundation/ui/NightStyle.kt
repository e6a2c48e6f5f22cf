/*
 * Paints a vertical three-colour gradient behind the content, with the palette chosen by the
 * current theme.
 */
package tv.aldaria.foundation.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

fun Modifier.nightBackdrop(): Modifier = composed {
    val playful = playfulTheme()
    val night = nightTheme()
    drawBehind {
        // The playful palette wins when both themes are on, and the last palette is used when
        // neither is.
        val gradient = when {
            playful -> listOf(Color(0xFF596DA6), Color(0xFF504D89), Color(0xFF365783))
            night -> listOf(Color(0xFF1A1E28), Color(0xFF11151D), Color(0xFF0D1119))
            else -> listOf(Color(0xFF20252B), Color(0xFF111519), Color(0xFF0C1013))
        }
        drawRect(Brush.verticalGradient(gradient))
    }
}
