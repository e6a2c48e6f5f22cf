/*
 * Draws a category wordmark as gradient italic text on a canvas, shrinking it to fit the width and
 * underlining it with a faded line. It also decides whether a channel declares an archive from its
 * catchup fields, and shows that as an hourglass icon, alone or above a short caption.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.aldaria.foundation.R

@Composable
internal fun FilmGroupWordmark(label: String, modifier: Modifier) {
    // The remembered measurer keeps its layout cache across redraws of this canvas.
    val measurer = rememberTextMeasurer()
    Canvas(modifier.semantics { contentDescription = label }) {
        // The font targets 63% of the canvas height; for example, a 40px-tall canvas gives 25.2px,
        // which is converted to sp with the current density.
        val targetSize = (size.height * 0.63f).toSp()
        val brush = Brush.verticalGradient(listOf(Color.White, Color(0xFFB1CCFF), Color(0xFF9183EA)))
        val baseStyle = TextStyle(
            brush = brush,
            fontSize = targetSize,
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Black,
            fontStyle = FontStyle.Italic,
            letterSpacing = 0.5.sp,
        )
        // Unbounded constraints and no soft wrap give the label's natural single-line width, which
        // is then compared against the width minus a 4px margin.
        var layout = measurer.measure(label, style = baseStyle, softWrap = false, constraints = Constraints())
        // Shrink the font proportionally when the text does not fit the available width.
        if (layout.size.width > size.width - 4f) {
            // For example, a 100px canvas and a 160px label give 96/160 = 0.6, so the font shrinks
            // to 60%. The floor of 1 keeps the scale positive when the canvas is under 4px wide.
            val scale = (size.width - 4f).coerceAtLeast(1f) / layout.size.width
            layout = measurer.measure(
                label,
                style = baseStyle.copy(fontSize = (targetSize.value * scale).sp),
                softWrap = false,
                constraints = Constraints(),
            )
        }
        // The label is centred on both axes, then lifted 1px off the underline.
        drawText(
            textLayoutResult = layout,
            topLeft = Offset(
                x = (size.width - layout.size.width) / 2f,
                y = (size.height - layout.size.height) / 2f - 1f,
            ),
        )
        // The 1px underline runs along the bottom edge from 10% to 90% of the width and fades out
        // at both ends.
        drawLine(
            brush = Brush.horizontalGradient(listOf(Color.Transparent, Color(0xFF9EC6FF), Color.Transparent)),
            start = Offset(size.width * 0.1f, size.height - 1f),
            end = Offset(size.width * 0.9f, size.height - 1f),
            strokeWidth = 1f,
        )
    }
}


fun hasDeclaredArchive(channel: M3uChannel): Boolean {
    // Trimming and lowercasing let values such as " None" count as disabled.
    val value = channel.catchup.trim().lowercase()
    val explicitlyDisabled = value in listOf("none", "disabled", "0")
    // A catchup of "0" gives false even when catchupSource is set, while a blank catchup with a
    // non-blank source gives true.
    return !explicitlyDisabled && (channel.catchup.isNotBlank() || channel.catchupSource.isNotBlank())
}


@Composable
internal fun ArchiveHourglass(modifier: Modifier) {
    NightIcon(
        resource = R.drawable.night_hourglass,
        modifier = modifier.semantics { contentDescription = "Архив объявлен в плейлисте" },
    )
}


@Composable
internal fun ArchiveBadge(modifier: Modifier) {
    // Flooring the scale at 1 lets the badge widen for larger system fonts but never narrow; a
    // scale of 1.3 gives 52dp.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    Column(
        modifier = modifier
            .width(40.dp * fontScale)
            .semantics { contentDescription = "Архив" },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon keeps a fixed size, so only the column width follows the font scale.
        ArchiveHourglass(Modifier.size(width = 32.dp, height = 25.dp))
        Text(
            text = "АРХ",
            color = Color(0xFFCCD9ED),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 10.sp,
            maxLines = 1,
        )
    }
}
