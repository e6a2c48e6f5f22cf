/*
 * Holds three stored composable lambdas for a prompt asking whether to connect a phone to Yula,
 * with an approve button and a refuse button that both call into YulaHub.
 */
package tv.aldaria.foundation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import tv.aldaria.foundation.ui.TvActionButton
import tv.aldaria.foundation.ui.YulaHub

internal object `ComposableSingletons$MainActivityKt` {
  internal val `lambda$1388447081`: @Composable () -> Unit = {
      TvActionButton("Разрешить") { YulaHub.approve() }
  }

  /**
   * Refusing goes through YulaHub.stop().
   */
  internal val `lambda$1414592875`: @Composable () -> Unit = {
      TvActionButton("Отказать") { YulaHub.stop() }
  }

  internal val `lambda$1440738669`: @Composable () -> Unit = {
      Text("Подключить телефон к Юле?")
  }
}
