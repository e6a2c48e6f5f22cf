/*
 * Holds shared composable lambdas for screen icons and fixed Russian text labels. Each lambda is
 * built once, when the object is first accessed. The internal getters and the function below then
 * return that same instance on every call, so callers reuse one stable reference instead of
 * creating a new lambda each time.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCinemaPlayerLayout {
    private val backIconLambda: @Composable () -> Unit = {
        TvIcon(TvSymbol.BACK)
    }

    private val epgIconLambda: @Composable () -> Unit = {
        TvIcon(TvSymbol.EPG)
    }

    private val settingsIconLambda: @Composable () -> Unit = {
        TvIcon(TvSymbol.SETTINGS)
    }

    /**
     * The RowScope receiver lets the three label lambdas go into content slots that expect a row
     * scope; the icon lambdas take no receiver.
     */
    private val otherVariantLabelLambda: @Composable RowScope.() -> Unit = {
        Text("Другой вариант / звук")
    }

    private val refreshLinksLabelLambda: @Composable RowScope.() -> Unit = {
        Text("Обновить ссылки")
    }

    private val retryLabelLambda: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    internal val otherVariantLabel: @Composable RowScope.() -> Unit
        get() = otherVariantLabelLambda

    internal val epgIcon: @Composable () -> Unit
        get() = epgIconLambda

    internal val refreshLinksLabel: @Composable RowScope.() -> Unit
        get() = refreshLinksLabelLambda

    internal val settingsIcon: @Composable () -> Unit
        get() = settingsIconLambda

    internal val retryLabel: @Composable RowScope.() -> Unit
        get() = retryLabelLambda

    /**
     * Although written as a function, it returns the stored lambda just like the property getters.
     */
    internal fun getBackIcon(): @Composable () -> Unit {
        return backIconLambda
    }
}
