/*
 * Keeps one shared title lambda and one empty-list label lambda, each created once and returned
 * unchanged by its accessor.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCinemaPortalApps {
    private val titleLambda: @Composable () -> Unit = {
        Text("Приложения для портала «Кино»")
    }

    /**
     * Because of the LazyItemScope receiver, this label can only be emitted as item content inside
     * a lazy list.
     */
    private val emptyListLabelLambda: @Composable LazyItemScope.() -> Unit = {
        Text("Нет доступных приложений. Сначала установите нужный кинотеатр.")
    }

    internal val emptyListLabel: @Composable LazyItemScope.() -> Unit
        get() = emptyListLabelLambda

    internal fun getTitle(): @Composable () -> Unit {
        return titleLambda
    }
}
