package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each property holds one fixed composable lambda, created once and reused, so every caller passes
 * the same instance across recompositions.
 */
object `ComposableSingletons$IptvTilesAndPlayerKt` {

    internal val `lambda$149873106`: @Composable () -> Unit = {
        Text("Тест русских субтитров")
    }
    internal val `lambda$-1104346837`: @Composable () -> Unit = {
        Text("Русские субтитры")
    }
    internal val `lambda$-1124074255`: @Composable () -> Unit = {
        Text("Архив не воспроизводится")
    }
    internal val `lambda$-1792305359`: @Composable () -> Unit = {
        Text("Качество видео")
    }
    /**
     * RowScope receivers suit Row-based slots such as Material3 Button content. The three
     * identical "Закрыть" lambdas remain distinct instances.
     */
    internal val `lambda$203474469`: @Composable RowScope.() -> Unit = {
        Text("Автоматически")
    }
    internal val `lambda$-250024534`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
    internal val `lambda$614084835`: @Composable RowScope.() -> Unit = {
        Text("Автоматический выбор")
    }
    internal val `lambda$160585832`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
    internal val `lambda$571196198`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
    internal val `lambda$-971084627`: @Composable () -> Unit = {
        Text("Информация о потоке")
    }
}
