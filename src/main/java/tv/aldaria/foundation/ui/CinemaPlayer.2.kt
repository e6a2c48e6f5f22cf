package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun playback() = Text("Воспроизведение")

/**
 * The RowScope receiver is unused; it only limits callers to Row content.
 */
@Composable
fun RowScope.repeatOriginalQuality() = Text("Повторить исходное качество")

@Composable
fun RowScope.close() = Text("Закрыть")
