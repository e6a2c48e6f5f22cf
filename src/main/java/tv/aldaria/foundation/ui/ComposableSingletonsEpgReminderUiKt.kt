/*
 * Holds text-label composable lambdas as object fields, so callers reuse one instance instead of
 * building a new lambda on every composition.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

/**
 * The casts below turn each library lambda into its raw Function form, which takes the Composer
 * and an Int of change flags; the cast is unchecked.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$EpgReminderUiKt` {

    internal val priorityTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1847709167,
        tracked = false,
        block = @Composable {
            Text(text = "Выберите приоритетную передачу")
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * A plain composable lambda with a ColumnScope receiver, so it can only be used as content
     * inside a column.
     */
    internal val allRemindersLabel: @Composable ColumnScope.() -> Unit = @Composable {
            Text("Все напоминания ›", color = Color.White)
        }

    /**
     * Draws nothing, so callers get a valid composable slot with no content.
     */
    internal val emptyTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 35257944,
        tracked = false,
        block = @Composable {
        },
    ) as Function2<Composer, Int, Unit>
}
