/*
 * Each label is a top-level lambda, created once when the file is initialized, so every caller
 * gets the same instance. Values typed with a RowScope receiver fit Material3 button content
 * slots, while the plain ones fit dialog title and text-field label or placeholder slots.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed `@Composable` text contents shared by the cinema screen: button labels,
 * dialog titles and text-field labels and placeholders.
 */
internal val openButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Открыть")
}

internal val doneButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Готово")
}

internal val closeButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Закрыть")
}

internal val cinemaSettingsTitle: @Composable (() -> Unit) = {
    Text(text = "Параметры Кино")
}

/**
 * Unlike the other labels, this one is shown as placeholder hint text rather than as a field
 * label.
 */
internal val searchPlaceholder: @Composable (() -> Unit) = {
    Text(
        text = "Название, актёр или жанр · зависит от каталога",
    )
}

internal val addLinkButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Добавить ссылку")
}

internal val openVideoTitle: @Composable (() -> Unit) = {
    Text(text = "Открыть видео")
}

internal val videoUrlLabel: @Composable (() -> Unit) = {
    Text(text = "Прямой URL MP4 / HLS / DASH")
}

internal val catalogUrlLabel: @Composable (() -> Unit) = {
    Text(text = "Адрес каталога HTTP/HTTPS")
}

internal val cancelButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Отмена")
}

internal val addFileButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Добавить файл")
}

internal val videoTitleLabel: @Composable (() -> Unit) = {
    Text(text = "Название")
}

/**
 * Same text as videoTitleLabel but a separate value, so editing one leaves the other unchanged.
 */
internal val catalogTitleLabel: @Composable (() -> Unit) = {
    Text(text = "Название")
}
