/*
 * Draws one row of an audio-track lazy list as a TV tile, taking the row's index into the shared
 * track list. Clicking runs an AudioTrackSelectAction built from the playback engine, the
 * translation, audio dialog and panel state, the coroutine scope, the focus requester and the
 * track itself. Tracks the current decoder cannot play are shown in the muted colour with an extra
 * note under the name.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

internal class IndexedTrackItem(
    private val items: List<IptvAudioTrack>,
    private val engine: IptvPlaybackEngine,
    private val translationEnabledDelegate: MutableState<Boolean>,
    private val touch: Boolean,
    private val coroutineScope: CoroutineScope,
    private val audioDialogDelegate: MutableState<Boolean>,
    private val panelDelegate: MutableState<PanelState>,
    private val focus: FocusRequester,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val track = items[index]
        val selected = track.selected
        // The remember keys leave out the dialog, panel and focus holders, so a change to only
        // those keeps the earlier action.
        val onClick = remember(track, engine, translationEnabledDelegate, touch, coroutineScope) {
            AudioTrackSelectAction(
                engine = engine,
                translationEnabled = translationEnabledDelegate,
                audioDialog = audioDialogDelegate,
                touch = touch,
                panel = panelDelegate,
                scope = coroutineScope,
                focus = focus,
                track = track,
            )
        }
        TvTile(
            selected = selected,
            onClick = onClick,
        ) {
            // The numbering starts at one, so index 0 is shown as "1. " followed by the display
            // name.
            Text(
                text = "${index + 1}. ${track.displayName}",
                color = if (track.supported) Color.White else tvMuted,
                fontSize = 17.sp,
            )
            // For unsupported tracks, the note says that the current decoder does not support this
            // track.
            if (!track.supported) {
                Text(
                    text = "Текущий декодер не поддерживает эту дорожку",
                    color = tvMuted,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
