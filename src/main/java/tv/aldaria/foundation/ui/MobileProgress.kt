/*
 * Draws the progress bar used by the touch layouts in one of two styles chosen by
 * MobileProgressAppearance. The bar recomposes when that setting changes. The progress value is
 * clamped to 0..1 before drawing. mobileProgressKind turns the stored setting string back into the
 * enum.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Progress bar of the touch layouts, solid or as ten blocks ([MobileProgressAppearance]). */
@Composable
fun MobileProgress(progress: Float, modifier: Modifier = Modifier) {
    // Clamping means a value below 0 shows an empty bar and a value above 1 shows a full one.
    val value = progress.coerceIn(0f, 1f)
    val fill = Color(0xFFE6D49B)
    val track = Color(0xFF3A4352)
    when (MobileProgressAppearance.state(LocalContext.current).collectAsState().value) {
        MobileProgressKind.SOLID -> Box(modifier.height(6.dp).background(track, RoundedCornerShape(3.dp))) {
            // The inner box takes the clamped fraction of the track's width. For example, 0.3
            // fills 30% of the track.
            Box(Modifier.fillMaxWidth(value).fillMaxHeight().background(fill, RoundedCornerShape(3.dp)))
        }
        MobileProgressKind.BLOCKS -> Row(modifier.height(8.dp), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // The number of lit blocks is rounded to the nearest tenth. For example, 0.47 gives
            // 4.7, which rounds to 5 blocks, while 0.04 gives 0.4, which rounds to 0, so very
            // small progress lights no block.
            val filled = (value * 10).roundToInt()
            // Each of the ten equal-weight blocks is lit when its index is below the filled count.
            repeat(10) { Box(Modifier.weight(1f).fillMaxHeight().background(if (it < filled) fill else track, RoundedCornerShape(2.dp))) }
        }
    }
}

/** Stored name of a [MobileProgressKind]; a missing or unknown name gives SOLID. */
fun mobileProgressKind(value: String?): MobileProgressKind =
    MobileProgressKind.entries.firstOrNull { it.name == value } ?: MobileProgressKind.SOLID
