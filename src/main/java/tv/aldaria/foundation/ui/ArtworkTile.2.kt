package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Callable only in Box content; the box keeps only what it draws itself.
 */
@Composable
fun BoxScope.artworkTileContent() {
    // Intentionally draws nothing.
}
