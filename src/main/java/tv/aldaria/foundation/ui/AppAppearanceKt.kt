/*
 * Gives composables a flag that is true while the scheme is NIGHT, recomposing when it changes.
 */
@file:JvmName("AppAppearanceKt")

package tv.aldaria.foundation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext

@Composable fun nightTheme(): Boolean = AppAppearance.state(LocalContext.current).collectAsState().value == AppColorScheme.NIGHT
