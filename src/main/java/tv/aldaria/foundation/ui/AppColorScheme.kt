package tv.aldaria.foundation.ui

/** Минимальная прикладная настройка цветовой схемы. */
enum class AppColorScheme(val title: String) { GRAPHITE("Графит"), NIGHT("Ночь") }
