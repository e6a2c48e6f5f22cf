package tv.aldaria.foundation.ui

/** Тип зрителя с отображаемым названием. */
enum class ViewerKind(val title: String) {
    /**
     * Titles are display labels only, and the constant names stay independent of them.
     */
    ADULT("Взрослый"), CHILD("Ребёнок"), FAMILY("Семейный")
}
