/*
 * Keeps fixed-text label composables for a settings form as singletons. The RowScope variants need
 * a row receiver, so they fit row-scoped content slots. The others take only the Composer and
 * change flags, so they work in any plain composable slot.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$IptvSettingsKt` {

    /**
     * The key is a fixed identity for this lambda in composition. With tracked = false, no
     * recompose scopes are recorded for later updates to the block, and the block never changes
     * because the field is a val.
     */
    internal val `lambda$703083250`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 703083250,
        tracked = false,
        block = @Composable {
            Text(text = "Добавить EPG")
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1401749799`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1401749799,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Добавить")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1734392937`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1734392937,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "Отмена")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1526621003`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1526621003,
        tracked = false,
        block = @Composable {
            Text(text = "XMLTV / XMLTV.GZ")
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$452595738`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 452595738,
        tracked = false,
        block = @Composable fun RowScope.() {
            // The text is written as Unicode escapes but renders like any other fixed label.
            Text(text = "\u041e\u041a")
        },
    ) as Function3<RowScope, Composer, Int, Unit>
}
