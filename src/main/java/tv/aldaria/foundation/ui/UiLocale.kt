/*
 * Reads the UI locale from the current Compose configuration.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.os.ConfigurationCompat
import java.util.Locale

@Composable
fun a4UiLocale(): Locale {
  val configuration = LocalConfiguration.current
  // Takes the first, most preferred locale; Locale.ROOT is used when the list is empty.
  return ConfigurationCompat.getLocales(configuration)[0] ?: Locale.ROOT
}
