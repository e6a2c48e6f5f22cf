/*
 * Key handler for the player screen that returns true when it consumes an event. Search keys are
 * tried first on key-up through SearchShortcut and are swallowed either way. Confirm keys use a
 * down/up pair tracked in confirmPressed, and all other keys act only on key-down. In MANUAL panel
 * mode, confirm runs execute on the selected item and left/right move the selection; outside that
 * mode, confirm calls show and left/right call switch with -1 or +1. Most state is caller-owned
 * MutableState, so changes made here drive recomposition.
 */
package tv.aldaria.foundation.ui

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import tv.aldaria.foundation.iptv.EpgProgram

internal class PlayerKeyHandler(
    private val searchShortcut: SearchShortcut,
    private val onSearch: () -> Unit,
    private val translationAvailable: Boolean,
    private val confirmPressed: MutableState<Boolean>,
    private val panel: MutableState<PanelState>,
    private val library: ChannelLibrary,
    private val entry: ChannelEntry,
    private val engine: IptvPlaybackEngine,
    private val player: ExoPlayer,
    private val mobileActivity: Activity?,
    private val touch: Boolean,
    private val conflict: MutableState<Pair<ChannelEntry, ChannelEntry>?>,
    private val granted: Set<String>,
    private val authorizedRevision: MutableIntState,
    private val pinAction: MutableState<(() -> Unit)?>,
    private val audioDialog: MutableState<Boolean>,
    private val guideDialog: MutableState<Boolean>,
    private val infoDialog: MutableState<Boolean>,
    private val archive: MutableState<String?>,
    private val translationEnabled: MutableState<Boolean>,
    private val translationDialog: MutableState<Boolean>,
    private val context: Context,
    private val archiveProgram: MutableState<EpgProgram?>,
    private val archiveOffset: MutableLongState,
    private val status: MutableState<String>,
    private val qualityDialog: MutableState<Boolean>,
    private val mobileSettings: MutableState<Boolean>,
    private val queue: List<ChannelEntry>,
    private val onChannelChanged: (Int) -> Unit,
    private val lastSwitchAt: MutableLongState,
    private val softwareFallback: MutableState<Boolean>,
    private val unlock: MutableState<ChannelEntry?>,
    private val index: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        val key = native.keyCode
        // Keys that can trigger search are consumed even when the shortcut does not fire.
        val searchKey = key in listOf(
            NativeKeyEvent.KEYCODE_SEARCH,
            NativeKeyEvent.KEYCODE_VOICE_ASSIST,
            NativeKeyEvent.KEYCODE_0,
            NativeKeyEvent.KEYCODE_NUMPAD_0
        )
        // accept receives the key and the elapsedRealtime clock, which does not jump with
        // wall-clock changes. It is offered key-up events only.
        if (
            event.type == KeyEventType.KeyUp &&
            searchShortcut.accept(key, SystemClock.elapsedRealtime())
        ) {
            onSearch()
            return true
        }
        // This also stops the key-down of those keys, so no later branch sees them.
        if (searchKey) return true
        if (
            key == NativeKeyEvent.KEYCODE_DPAD_CENTER ||
            key == NativeKeyEvent.KEYCODE_ENTER ||
            key == NativeKeyEvent.KEYCODE_NUMPAD_ENTER
        ) {
            // Confirm acts on key-up only if the matching key-down was seen here.
            if (event.type == KeyEventType.KeyDown && native.repeatCount == 0) {
                confirmPressed.value = true
            }
            if (event.type == KeyEventType.KeyUp) {
                val shortPress = confirmPressed.value
                // The flag is cleared before acting, so a second stray key-up cannot repeat the
                // action.
                confirmPressed.value = false
                if (shortPress) {
                    if (panel.value.mode == PanelMode.MANUAL) {
                        // panel.value.selected picks which panel item execute runs.
                        execute(
                            library, entry, engine, player, translationAvailable,
                            mobileActivity, panel, touch, conflict, granted,
                            authorizedRevision, pinAction, audioDialog, guideDialog,
                            infoDialog, archive, translationEnabled, translationDialog,
                            context, archiveProgram, archiveOffset, status,
                            qualityDialog, mobileSettings, panel.value.selected
                        )
                    } else {
                        show(touch, panel, true)
                    }
                }
            }
            // Confirm keys are consumed on down, repeat and up alike.
            return true
        }
        // From here on only key-down is handled, and key-ups of other keys are left unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        when (native.keyCode) {
            NativeKeyEvent.KEYCODE_MENU,
            NativeKeyEvent.KEYCODE_INFO -> {
                // Holding MENU or INFO shows the panel once, and the repeats are still consumed.
                if (native.repeatCount == 0) {
                    show(touch, panel, true)
                }
                return true
            }
            NativeKeyEvent.KEYCODE_DPAD_UP -> {
                // Item 6 is the translation row below the main panel row.
                if (
                    panel.value.mode == PanelMode.MANUAL &&
                    translationAvailable &&
                    panel.value.selected == 6
                ) {
                    // From the translation row, up jumps to item 0 of the main row; show(...,
                    // true) runs in every case.
                    panel.value = panel.value.copy(selected = 0)
                }
                show(touch, panel, true)
                return true
            }
            NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down moves into the translation row from any main-row item. If the row is
                // already selected, or there is no translation row, or the mode is not MANUAL,
                // show is called with false instead.
                if (
                    panel.value.mode == PanelMode.MANUAL &&
                    translationAvailable &&
                    panel.value.selected != 6
                ) {
                    panel.value = panel.value.copy(selected = 6)
                    show(touch, panel, true)
                    return true
                }
                show(touch, panel, false)
                return true
            }
            NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                if (panel.value.mode == PanelMode.MANUAL) {
                    // move takes a step, the current time and an item count: 10 while an archive
                    // is playing, 7 with translation available, otherwise 6. Example: with no
                    // archive and translation available the count is 7, so indices 0 to 6 include
                    // the translation row at 6.
                    panel.value = panel.value.move(
                        -1,
                        SystemClock.elapsedRealtime(),
                        if (archive.value != null) 10 else if (translationAvailable) 7 else 6
                    )
                } else {
                    // Outside MANUAL mode, left calls switch with direction -1 on the queue, and
                    // the shared playback and panel state is passed through.
                    switch(
                        queue, onChannelChanged, lastSwitchAt, softwareFallback,
                        archive, archiveProgram, archiveOffset, panel, unlock,
                        index, context, touch, -1
                    )
                }
                return true
            }
            NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (panel.value.mode == PanelMode.MANUAL) {
                    panel.value = panel.value.move(
                        1,
                        SystemClock.elapsedRealtime(),
                        if (archive.value != null) 10 else if (translationAvailable) 7 else 6
                    )
                } else {
                    // Mirrors the left key with direction +1; both arrow keys are consumed in
                    // every mode.
                    switch(
                        queue, onChannelChanged, lastSwitchAt, softwareFallback,
                        archive, archiveProgram, archiveOffset, panel, unlock,
                        index, context, touch, 1
                    )
                }
                return true
            }
            else -> return false
        }
    }
}
