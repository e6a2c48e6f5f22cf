/*
 * Holds fixed composable lambdas that each show one Russian Material3 Text label for subtitle,
 * archive, video quality, audio track and stream info screens. As properties of a singleton
 * object, each is created once and reused wherever it is passed as a slot.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$IptvTilesAndPlayerKt` {

    internal val subtitleTestLabel: @Composable () -> Unit = {
        Text("Тест русских субтитров")
    }
    internal val russianSubtitlesLabel: @Composable () -> Unit = {
        Text("Русские субтитры")
    }
    internal val archiveFailedTitle: @Composable () -> Unit = {
        Text("Архив не воспроизводится")
    }
    internal val videoQualityTitle: @Composable () -> Unit = {
        Text("Качество видео")
    }
    /**
     * The RowScope receiver lets this label fill row-scoped slots such as button content; the
     * label itself ignores the scope.
     */
    internal val automaticQualityLabel: @Composable RowScope.() -> Unit = {
        Text("Автоматически")
    }
    internal val closeQualityLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
    internal val automaticTrackLabel: @Composable RowScope.() -> Unit = {
        Text("Автоматический выбор")
    }
    internal val closeAudioLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
    internal val closeInfoLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
    internal val streamInfoTitle: @Composable () -> Unit = {
        Text("Информация о потоке")
    }
}
