package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds each icon and label lambda as one shared instance, so callers pass the same object on
 * every recomposition instead of allocating a new one.
 */
object ComposableSingletonsCinemaPlayerLayout {
    private val lambda719184891: @Composable () -> Unit = {
        TvIcon(TvSymbol.BACK)
    }

    private val lambda_1523175260: @Composable () -> Unit = {
        TvIcon(TvSymbol.EPG)
    }

    private val lambda_1938222845: @Composable () -> Unit = {
        TvIcon(TvSymbol.SETTINGS)
    }

    /**
     * RowScope receivers fit row-based content slots such as button bodies, while the three icon
     * lambdas take no receiver.
     */
    private val lambda_1481841839: @Composable RowScope.() -> Unit = {
        Text("Другой вариант / звук")
    }

    private val lambda_1894748046: @Composable RowScope.() -> Unit = {
        Text("Обновить ссылки")
    }

    private val lambda1255257737: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    internal val lambda_1481841839App: @Composable RowScope.() -> Unit
        get() = lambda_1481841839

    internal val lambda_1523175260App: @Composable () -> Unit
        get() = lambda_1523175260

    internal val lambda_1894748046App: @Composable RowScope.() -> Unit
        get() = lambda_1894748046

    internal val lambda_1938222845App: @Composable () -> Unit
        get() = lambda_1938222845

    internal val lambda1255257737App: @Composable RowScope.() -> Unit
        get() = lambda1255257737

    internal fun getLambda719184891App(): @Composable () -> Unit {
        return lambda719184891
    }
}
