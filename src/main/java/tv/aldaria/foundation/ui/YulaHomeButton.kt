/*
 * Renders a centred TvTile with a fixed caption, at most 260 dp wide and at least 64 dp tall, and
 * forwards clicks to onClick.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun YulaHomeButton(onClick: () -> Unit) {
    TvTile(
        modifier = Modifier.widthIn(max = 260.dp).heightIn(min = 64.dp),
        onClick = onClick,
        cornerRadius = 8.dp,
        centered = true,
        contentPadding = 16.dp,
    ) { Text("Главный Yula") }
}
