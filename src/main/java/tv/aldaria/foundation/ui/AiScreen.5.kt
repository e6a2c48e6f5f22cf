package tv.aldaria.foundation.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Color and size come from the surrounding theme defaults, unlike the list labels below.
 */
@Composable
fun askWhatToWatch() = Text("Что хотите посмотреть?")

/**
 * Callable only inside a lazy list item; white 20sp is fixed, not themed.
 */
@Composable
fun LazyItemScope.recommendationsHeader() = Text("Рекомендации Lampa", color = Color.White, fontSize = 20.sp)

@Composable
fun LazyItemScope.continueWatchingLabel() = Text("Продолжить просмотр", color = Color.White, fontSize = 20.sp)
