package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * Full-width button built on a [TvTile]: at least 48 dp high, 10 dp corners and
 * 12 dp internal padding. While [enabled] is false it is dimmed and ignores clicks.
 */
@Composable
fun StyleAButton(
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Dimming via graphicsLayer and guarding inside the lambda leave the tile's layout and click
    // handler unchanged when disabled; only onClick is skipped.
    TvTile(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.45f },
        cornerRadius = 10.dp,
        contentPadding = 12.dp,
        glass = true,
        onClick = {
            if (enabled) onClick()
        },
    ) {
        // Full-width box centers content across the button.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            content()
        }
    }
}
