/*
 * Two composables each register a handler in a shared holder, YulaPlayback or YulaInput, while in
 * composition and clear it when disposed; yulaPlayerCommand maps PAUSE, SEEK and PLAY onto a
 * media3 Player.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.media3.common.Player

@Composable
fun YulaPlaybackReceiver(handler: (YulaVoiceCommand) -> String) {
    val currentHandler = rememberUpdatedState(handler)
    val owner = remember { Any() }
    DisposableEffect(owner) {
        YulaPlayback.owner = owner
        // The lambda reads currentHandler on every call, so a handler passed in by recomposition
        // is used without re-running the effect.
        YulaPlayback.handler = { currentHandler.value(it) }
        onDispose {
            // Cleared only while still the owner, so disposing an older receiver never removes one
            // composed after it.
            if (YulaPlayback.owner === owner) {
                YulaPlayback.owner = null
                YulaPlayback.handler = null
            }
        }
    }
}

/** PAUSE, SEEK and PLAY run on [player], answered with a short text; null for the other kinds. */
internal fun yulaPlayerCommand(player: Player, command: YulaVoiceCommand): String? =
    when (command.kind) {
        "PAUSE" -> { player.pause(); "Пауза" }
        "SEEK" -> if (player.isCurrentMediaItemSeekable) {
            val end = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
            // value counts seconds: 10 at position 5000 ms seeks to 15000 ms, clamped to 0 and to
            // the duration, which is unbounded when the duration is unknown.
            player.seekTo((command.value * 1000L + player.currentPosition).coerceIn(0L, end))
            "Позиция изменена"
        } else "Этот поток не поддерживает перемотку"
        "PLAY" -> { player.play(); "Продолжаем просмотр" }
        else -> null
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
