package tv.aldaria.foundation.ui

import androidx.compose.ui.graphics.Color

/** Shared text and surface colours of the TV screens. */
val tvMuted = Color(0xFF9AA7B8)
val actionRed = Color(0xFFFF8A8A)
val actionGreen = Color(0xFF8FD9A8)
val focusYellow = Color(0xFFFFD36E)
val tvBackground = Color(0xFF080D17)
val tvSurface = Color(0xFF20242D)
