package tv.aldaria.foundation.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/** Waits one frame so the results are laid out, then moves focus to them. */
private suspend fun focusResultsAfterFrame(requester: FocusRequester) {
    // runCatching ignores a failed request, such as the requester not being attached yet.
    withFrameNanos { }
    runCatching { requester.requestFocus() }
}
