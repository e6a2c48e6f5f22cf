/*
 * Starts the night shelf fill on first composition and again whenever the profile changes; the
 * worker ignores repeated starts.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

@Composable
fun NightStarterShelf(profile: ViewerKind) {
    val context = LocalContext.current
    LaunchedEffect(profile) {
        NightShelfWorker.start(context, profile)
    }
}
