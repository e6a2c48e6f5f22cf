/*
 * Adapts a media3 PlayerView for remote-control keys. dispatchKeyEvent turns D-pad, select, menu,
 * back and media keys into reveals, clamped seeks, play/pause toggles and host callbacks. Focus is
 * pulled back to the view after attach, after window focus returns and when the controller hides,
 * so keys keep arriving here.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.view.KeyEvent
import android.view.View
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Clamps position plus delta into 0..duration, and a non-positive duration leaves only the lower
 * bound. Example: 5000 with delta -10000 gives 0, while 55000 with duration 60000 and delta 10000
 * gives 60000.
 */
fun cinemaTvSeekPosition(position: Long, duration: Long, delta: Long): Long {
    val upperBound = if (duration > 0L) duration else Long.MAX_VALUE
    return (position.coerceAtLeast(0L) + delta).coerceIn(0L, upperBound)
}

class CinemaTvPlayerView(context: Context) : PlayerView(context) {
    var onMessage: ((String) -> Unit)? = null
    var onOptions: (() -> Unit)? = null
    var onControlsVisibility: ((Boolean) -> Unit)? = null
    /**
     * Set when a back key-down only hid the controller, so the matching key-up is swallowed too.
     */
    private var consumedBack = false

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { visibility ->
                onControlsVisibility?.invoke(visibility == View.VISIBLE)
                // Regains focus when the controller hides, so later keys still reach
                // dispatchKeyEvent.
                if (visibility != View.VISIBLE && hasWindowFocus()) requestFocus()
            },
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted so layout and focus settle first. The check skips the work if the view was
        // detached or lost focus meanwhile.
        post {
            if (!isAttachedToWindow || !hasWindowFocus()) return@post
            if (isControllerFullyVisible) {
                focusTimeline()
            } else {
                requestFocus()
            }
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus && !isControllerFullyVisible) requestFocus()
    }

    private fun focusTimeline() {
        // Falls back to focusing the view itself when the progress bar is absent or refuses focus.
        val focused = findViewById<View>(androidx.media3.ui.R.id.exo_progress)?.requestFocus() ?: false
        if (!focused) requestFocus()
    }

    private fun reveal() {
        showController()
        focusTimeline()
    }

    private fun seek(delta: Long) {
        val player = player
        // A missing player or an unseekable item reports a message through onMessage instead of
        // seeking.
        if (player == null || !player.isCurrentMediaItemSeekable || !player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
            onMessage?.invoke("Этот поток пока не поддерживает перемотку")
            return
        }
        player.seekTo(cinemaTvSeekPosition(player.currentPosition, player.duration, delta))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val key = event.keyCode
        if (key == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN && isControllerFullyVisible) {
                consumedBack = true
                hideController()
                return true
            }
            if (event.action == KeyEvent.ACTION_UP && consumedBack) {
                consumedBack = false
                return true
            }
            return super.dispatchKeyEvent(event)
        }
        if (key == KeyEvent.KEYCODE_MENU) {
            // Options open once per press. Repeats and key-up are still consumed, so MENU never
            // reaches default handling.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) onOptions?.invoke()
            return true
        }
        val select = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER
        val horizontal = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
        val media = key == KeyEvent.KEYCODE_MEDIA_REWIND || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
        val timelineFocused = findViewById<View>(androidx.media3.ui.R.id.exo_progress)?.hasFocus() == true
        val rootHasFocus = hasFocus() && focusedChild == null
        // These keys are taken over when the controller is hidden, or when the timeline or the
        // bare view holds focus. Otherwise they move between controller buttons normally.
        if ((select || horizontal || media) && (!isControllerFullyVisible || timelineFocused || rootHasFocus)) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Select toggles playback only when the controller was already showing. From a
                // hidden controller, the first press just reveals it.
                val shouldPause = select && isControllerFullyVisible
                reveal()
                when {
                    // Left and right step 10 seconds and media keys step 30. Held keys repeat
                    // ACTION_DOWN, so seeking continues.
                    horizontal -> seek(if (key == KeyEvent.KEYCODE_DPAD_LEFT) -10_000L else 10_000L)
                    media -> seek(if (key == KeyEvent.KEYCODE_MEDIA_REWIND) -30_000L else 30_000L)
                    shouldPause && event.repeatCount == 0 -> player?.let { activePlayer ->
                        if (activePlayer.playWhenReady) activePlayer.pause() else activePlayer.play()
                    }
                }
            }
            return true
        }
        // Up and down on a hidden controller only reveal it.
        if ((key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) && !isControllerFullyVisible) {
            if (event.action == KeyEvent.ACTION_DOWN) reveal()
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
