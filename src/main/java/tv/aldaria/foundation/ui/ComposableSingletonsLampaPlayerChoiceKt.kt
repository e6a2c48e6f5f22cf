/*
 * Keeps two shared composable lambdas, one empty and one showing a single Text label.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$LampaPlayerChoiceKt` {

    // Renders nothing
    internal val `lambda$-859497034`: @Composable () -> Unit = {
    }
    /**
     * The RowScope receiver fits row-scoped slots such as button content.
     */
    internal val `lambda$-1352620841`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}
