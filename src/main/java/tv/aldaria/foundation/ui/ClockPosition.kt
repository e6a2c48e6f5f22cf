package tv.aldaria.foundation.ui

/**
 * Lists clock placements, OFF or one of four corners, each with a display title.
 */
enum class ClockPosition(val title: String) {
    OFF("Выключены"),
    TOP_LEFT("Слева сверху"),
    TOP_RIGHT("Справа сверху"),
    BOTTOM_LEFT("Слева снизу"),
    BOTTOM_RIGHT("Справа снизу"),
}
