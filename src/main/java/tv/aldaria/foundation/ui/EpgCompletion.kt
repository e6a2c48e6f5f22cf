package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** How far a live programme has run: a thin bar in the chosen EPG progress colour. */
@Composable
fun EpgCompletion(progress: Float, modifier: Modifier) {
    LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = modifier.height(3.dp), color = epgProgressColor())
}
