/*
 * Draws a clickable rounded tile where the local image fills the box and optional content is
 * layered above it, while the border thickens and takes the appearance edge color only while the
 * tile holds focus.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Плитка с локальным изображением: скруглённый край, цвет границы фокуса
// берётся из выбранного цвета рамки плитки (`TileFocusAppearance`),
// поверх изображения — дополнительное содержимое плитки (`content`).
@Composable
fun ArtworkTile(
    resource: Int,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit = { artworkTileContent() },
) {
    val appearance by TileFocusAppearance.state(LocalContext.current)
        .collectAsState()
    // Kept across recompositions and set by onFocusChanged; it alone chooses between a 2 dp border
    // in the edge color and a 1 dp border in the fixed color.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // Order matters: clip comes before background so the fill is rounded, and onFocusChanged sits
    // before clickable so it observes the focus target that clickable adds.
    Box(
        modifier
            .clip(shape)
            .background(Color(0xFF1C2533))
            .onFocusChanged { focused = it.isFocused }
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) appearance.edge else Color(0xFF526079),
                shape = shape,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box stacks later children on top, so content() draws over the image.
        LocalArtwork(resource, Modifier.fillMaxSize(), contentScale)
        content()
    }
}

/**
 * Default value of ArtworkTile's content parameter, so a tile given no content shows only its
 * image.
 */
@Composable
fun BoxScope.artworkTileContent() {
    // Intentionally draws nothing.
}
