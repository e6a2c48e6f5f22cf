package tv.aldaria.foundation.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared single instances for this screen. The empty-list message has a LazyItemScope receiver so
 * it fits a lazy list item slot.
 */
object ComposableSingletonsCinemaPortalApps {
    private val lambda1719343990: @Composable () -> Unit = {
        Text("Приложения для портала «Кино»")
    }

    private val lambda_1986927897: @Composable LazyItemScope.() -> Unit = {
        Text("Нет доступных приложений. Сначала установите нужный кинотеатр.")
    }

    internal val lambda_1986927897App: @Composable LazyItemScope.() -> Unit
        get() = lambda_1986927897

    internal fun getLambda1719343990App(): @Composable () -> Unit {
        return lambda1719343990
    }
}
