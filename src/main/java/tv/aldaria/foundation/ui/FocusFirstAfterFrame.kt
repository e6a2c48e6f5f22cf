/*
 * Waits one frame so the target can be laid out, then requests focus and swallows any failure.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusFirstAfterFrame(first: FocusRequester) {
    withFrameNanos { }
    runCatching { first.requestFocus() }
}
