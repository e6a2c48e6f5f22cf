package tv.aldaria.foundation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

@Composable
fun YulaPlaybackReceiver(handler: (YulaVoiceCommand) -> String) {
    // The registered lambda reads the latest handler through this state, so a new handler takes
    // effect without re-running the effect.
    val currentHandler = rememberUpdatedState(handler)
    val owner = remember { Any() }
    // Keyed on an identity remembered once, so registration runs only when this receiver enters
    // composition.
    DisposableEffect(owner) {
        YulaPlayback.owner = owner
        YulaPlayback.handler = { currentHandler.value(it) }
        onDispose {
            // Clear only if still the owner; a receiver registered since then keeps its handler.
            if (YulaPlayback.owner === owner) {
                YulaPlayback.owner = null
                YulaPlayback.handler = null
            }
        }
    }
}

@Composable
fun YulaInputReceiver(handler: (String) -> Unit) {
    val currentHandler = rememberUpdatedState(handler)
    val owner = remember { Any() }
    DisposableEffect(owner) {
        YulaInput.owner = owner
        YulaInput.handler = { currentHandler.value(it) }
        onDispose {
            if (YulaInput.owner === owner) {
                YulaInput.owner = null
                YulaInput.handler = null
            }
        }
    }
}
