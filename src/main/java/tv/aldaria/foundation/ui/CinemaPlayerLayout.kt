/*
 * Builds a media3 PlayerView set up for the cinema screen and draws a Compose overlay with title,
 * status and error controls on top of a video slot that the caller supplies. The factory returns a
 * plain PlayerView on mobile and a CinemaTvPlayerView otherwise. cinemaObserveControls depends on
 * that split, because it routes the visibility callback by the view's runtime type. The layout
 * keeps no state: what it shows depends only on the mobile flag, controlsVisible and whether
 * status and error are blank, and each button just calls one of the caller's lambdas.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.ui.PlayerView

fun cinemaPlayerView(context: Context, mobile: Boolean): PlayerView =
    (if (mobile) PlayerView(context) else CinemaTvPlayerView(context)).apply {
        setEnableComposeSurfaceSyncWorkaround(true)
        // Turns on the built-in controller with a 4000 ms timeout, so it hides after four seconds
        // without input. Auto-show and hide-on-touch let playback events and taps toggle it, and
        // with animation off it appears and disappears at once.
        useController = true
        controllerShowTimeoutMs = 4000
        controllerAutoShow = true
        controllerHideOnTouch = true
        setControllerAnimationEnabled(false)
        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        setShowSubtitleButton(true)
        setShowNextButton(false)
        setShowPreviousButton(false)
        // Shows the controller right away, so it is already visible when the view is created.
        showController()
    }

/**
 * CinemaTvPlayerView takes the callback as a property. A plain PlayerView gets a listener that
 * reports true only for View.VISIBLE, so INVISIBLE and GONE both become false. A null onVisibility
 * clears the callback in either branch.
 */
fun cinemaObserveControls(view: PlayerView, onVisibility: ((Boolean) -> Unit)?) {
    if (view is CinemaTvPlayerView) {
        view.onControlsVisibility = onVisibility
    } else {
        view.setControllerVisibilityListener(
            onVisibility?.let { callback ->
                PlayerView.ControllerVisibilityListener { visibility ->
                    callback(visibility == View.VISIBLE)
                }
            },
        )
    }
}

@Composable
fun CinemaPlayerLayout(
    mobile: Boolean,
    title: String,
    status: String,
    error: String,
    controlsVisible: Boolean,
    onBack: () -> Unit,
    onOptions: () -> Unit,
    onControls: () -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    video: @Composable (Modifier) -> Unit,
) {
    if (mobile) {
        // Later children of the Box draw above the full-screen video, so the overlays sit on top
        // of the surface.
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            video(Modifier.fillMaxSize().testTag("cinema_video_surface"))
            // The top bar is kept on screen while an error is shown.
            if (controlsVisible || error.isNotBlank()) {
            Column(
              Modifier.align(Alignment.TopCenter).fillMaxWidth()
                .background(Color(0xCC080B10))
                    .padding(horizontal = 4.dp, vertical = 4.dp)
                    .testTag("cinema_mobile_controls"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.size(48.dp).semantics { contentDescription = "Назад" },
                    ) { backIcon() }
                    // weight(1f) gives the title whatever width the three 48 dp buttons leave, and
                    // the ellipsis keeps it on one line.
                    Text(title, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    IconButton(
                        onClick = onControls,
                        modifier = Modifier.size(48.dp).semantics {
                            // The spoken label follows controlsVisible, so it announces hide while
                            // the controls are shown and show while they are hidden.
                            contentDescription = if (controlsVisible) "Скрыть управление" else "Показать управление"
                        },
                    ) { controlsIcon() }
                    IconButton(
                        onClick = onOptions,
                        modifier = Modifier.size(48.dp).semantics { contentDescription = "Качество и звук" },
                    ) { qualityIcon() }
                }
                if (status.isNotBlank()) Text(status, color = tvMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            }
            if (error.isNotBlank()) {
                // On mobile the error panel is centred, apart from the top bar. The outer padding
                // leaves a 12 dp margin, the background is drawn inside that margin, and the inner
                // padding insets the content a further 12 dp. On an 800 dp tall screen,
                // fillMaxHeight(0.6f) gives a 480 dp panel, and because verticalScroll comes after
                // the sizing, long errors scroll inside it.
                Column(
                    Modifier.align(Alignment.Center).fillMaxWidth().fillMaxHeight(0.6f)
                        .padding(12.dp)
                        .background(Color(0xE6111721))
                        .padding(12.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(error, color = actionRed, fontSize = 14.sp)
                    TextButton(onClick = onRetry) { retryLabel() }
                    TextButton(onClick = onRefresh) { refreshLabel() }
                    // Only the mobile error panel also offers the options action.
                    TextButton(onClick = onOptions) { optionsLabel() }
                }
            }
        }
    } else {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            video(Modifier.fillMaxSize().testTag("cinema_video_surface"))
            // On TV the error and its retry and refresh buttons sit inside the top panel instead
            // of a centred one, and the error text is capped at three lines.
            if (controlsVisible || error.isNotBlank()) {
            Column(
           Modifier.align(Alignment.TopCenter).fillMaxWidth()
                .background(Color(0xCC080B10))
                    .padding(8.dp)
                    .testTag("cinema_tv_controls"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TvActionButton("Назад", onClick = onBack)
                    Text(title, color = Color.White, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TvActionButton("Качество / дорожки", onClick = onOptions)
                }
                // This is fixed hint text about remote-control keys, shown every time the TV panel
                // is visible.
                Text(
                    "ОК — панель / пауза · ← → на шкале — 10 сек · ↑ ↓ — кнопки · Меню — качество и звук",
                    color = tvMuted,
                    fontSize = 13.sp,
                )
                if (status.isNotBlank()) Text(status, color = tvMuted, maxLines = 2)
                if (error.isNotBlank()) {
                    Text(error, color = actionRed, maxLines = 3)
                    Row {
                        TvActionButton("Повторить", onClick = onRetry)
                        TvActionButton("Обновить ссылки", onClick = onRefresh)
                    }
                }
            }
            }
        }
    }
}

/**
 * getBackIcon() returns a composable lambda, and the second pair of parentheses invokes it.
 */
@Composable
private fun backIcon() = ComposableSingletonsCinemaPlayerLayout.getBackIcon()()

@Composable
private fun controlsIcon() = ComposableSingletonsCinemaPlayerLayout.epgIcon()

@Composable
private fun qualityIcon() = ComposableSingletonsCinemaPlayerLayout.settingsIcon()

/**
 * The RowScope receiver matches the content lambda of TextButton, so these labels can only be
 * called inside one.
 */
@Composable
private fun RowScope.retryLabel() = repeatOriginalQuality()

@Composable
private fun RowScope.refreshLabel() = ComposableSingletonsCinemaPlayerLayout.refreshLinksLabel(this)

@Composable
private fun RowScope.optionsLabel() = ComposableSingletonsCinemaPlayerLayout.otherVariantLabel(this)
