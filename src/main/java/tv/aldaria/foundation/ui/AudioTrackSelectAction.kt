/*
 * Click callback for one audio track. When the track is supported and the engine accepts it,
 * translation is turned off, the audio dialog closes and focus is restored through restoreFocus.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class AudioTrackSelectAction(
    private val track: IptvAudioTrack,
    private val engine: IptvPlaybackEngine,
    private val translationEnabled: MutableState<Boolean>,
    private val audioDialog: MutableState<Boolean>,
    private val touch: Boolean,
    private val panel: MutableState<PanelState>,
    private val scope: CoroutineScope,
    private val focus: FocusRequester
) : () -> Unit {
    override fun invoke() {
        // If selectAudioTrack returns false, no state changes and the dialog stays open.
        if (track.supported && engine.selectAudioTrack(track)) {
            translationEnabled.value = false
            audioDialog.value = false
            restoreFocus(touch, panel, scope, focus)
        }
    }
}
