/*
 * Defines the choices for the programme-guide progress bar colour, each with a display title; the
 * constant name is what gets saved, so renaming one makes saved choices fall back to FOLLOW.
 */
package tv.aldaria.foundation.ui

import androidx.compose.ui.graphics.Color

internal enum class EpgProgressStyle(val title: String, val color: Color?) {
    // Следовать за выделением плитки — полоска берёт цвет рамки фокуса.
    FOLLOW("Как выделение", null),
    /**
     * Fixed colours, applied whatever the tile focus style.
     */
    YELLOW("Жёлтый", Color(0xFFE4C66A)),
    TEAL("Бирюзовый", Color(0xFF79CBCB)),
    GREEN("Зелёный", Color(0xFF8AC7A5)),
    BLUE("Синий", Color(0xFF7BAEE0)),
    PURPLE("Фиолетовый", Color(0xFFB39ADA)),
    RED("Красный", Color(0xFFDC8B94)),
    WHITE("Белый", Color(0xFFE3E8ED)),
}
