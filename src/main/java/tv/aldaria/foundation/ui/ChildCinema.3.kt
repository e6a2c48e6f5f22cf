package tv.aldaria.foundation.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun askParents() = Text("Спроси у родителей")

/**
 * Text is a fixed literal, so it does not follow the device locale.
 */
@Composable
fun parentMustSetAnimeCode() = Text("Родитель должен установить отдельный код аниме в настройках профиля.")

@Composable
fun cartoonTitle() = Text("Название мультфильма")

/**
 * Callable only inside a lazy list item; 17sp, smaller than the 20sp list headers.
 */
@Composable
fun LazyItemScope.allowedByParent() = Text("Разрешены родителем", color = Color.White, fontSize = 17.sp)
