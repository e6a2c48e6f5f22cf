/*
 * Decides whether the touch layout applies and wraps screen content in a full-size box that gets
 * safe-drawing inset padding only in the touch case.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * With no selected mode, the value falls back to DeviceKind.TV before touchKind classifies it.
 */
fun touchDevice(c: Context): Boolean = touchKind(DeviceMode.selected(c) ?: DeviceKind.TV)

@Composable
fun touchUi(): Boolean = touchKind(deviceKind())

@Composable
fun DeviceSurface(content: @Composable () -> Unit) {
    val touch = touchUi()
    // The touch branch keeps content out of system bars, cutouts and the keyboard; the other
    // branch draws edge to edge.
    val modifier = if (!touch) Modifier.fillMaxSize() else {
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
    }
    Box(modifier) { content() }
}

fun mobileGridColumns(width: Int, categories: Boolean) = 2
