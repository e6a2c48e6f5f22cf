/*
 * Wraps content in MaterialTheme using a fixed dark palette whose accent and base colors are
 * overridden at each composition from app-level state.
 */
package tv.aldaria.foundation.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val A4Colors = darkColorScheme(
    primary = Color(0xFF91B5FF), onPrimary = Color(0xFF07111A), secondary = Color(0xFF9BB8FF),
    background = Color(0xFF080D17), onBackground = Color(0xFFF4F7FC),
    surface = Color(0xFF111A28), onSurface = Color(0xFFF4F7FC),
)

@Composable
fun Artury4Theme(content: @Composable () -> Unit) {
    // Collected as Compose state, so a change to the edge color recomposes the theme and recolors
    // primary, secondary and tertiary together.
    val appearance by TileFocusAppearance.state(LocalContext.current).collectAsState()
    // When true, background and surface switch to fixed colors; otherwise the A4Colors values
    // stay.
    val light = nightTheme()
    MaterialTheme(
        colorScheme = A4Colors.copy(
            primary = appearance.edge, secondary = appearance.edge, tertiary = appearance.edge,
            background = if (light) Color(0xFF0D1119) else A4Colors.background,
            surface = if (light) Color(0xFF20242D) else A4Colors.surface,
        ),
        content = content,
    )
}
