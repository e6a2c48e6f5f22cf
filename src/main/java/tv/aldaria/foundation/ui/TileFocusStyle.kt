/*
 * Lists the focus color schemes a user can pick for tiles. Each entry has a display title and
 * three ARGB colors, all fully opaque.
 */
package tv.aldaria.foundation.ui

import androidx.compose.ui.graphics.Color

/**
 * TileFocusAppearance stores the constant's name and reads it back with valueOf. Renaming a
 * constant makes stored choices fall back to YELLOW.
 */
enum class TileFocusStyle(
    val title: String,
    val top: Color,
    val bottom: Color,
    val edge: Color,
) {
    /**
     * This is the default style when nothing valid is stored.
     */
    YELLOW(
        title = "Жёлтая",
        top = Color(0xFF756442),
        bottom = Color(0xFF443B2B),
        edge = Color(0xFFE6D49B),
    ),
    PURPLE(
        title = "Фиолетовая",
        top = Color(0xFF61517D),
        bottom = Color(0xFF392D4C),
        edge = Color(0xFFC4ABED),
    ),
    RED(
        title = "Красная",
        top = Color(0xFF794C54),
        bottom = Color(0xFF492C32),
        edge = Color(0xFFE7A8B3),
    ),
    TEAL(
        title = "Бирюзовая",
        top = Color(0xFF3F7276),
        bottom = Color(0xFF26464A),
        edge = Color(0xFF9DDADC),
    ),
    BLUE(
        title = "Синяя",
        top = Color(0xFF496789),
        bottom = Color(0xFF2C3D57),
        edge = Color(0xFFACCAE6),
    ),
    GREEN(
        title = "Зелёная",
        top = Color(0xFF496E60),
        bottom = Color(0xFF293F38),
        edge = Color(0xFFAFD7BF),
    ),
    LIGHT(
        title = "Светлая",
        top = Color(0xFF64727F),
        bottom = Color(0xFF414F5B),
        edge = Color(0xFFE4EBF0),
    ),
    DARK(
        title = "Тёмная",
        top = Color(0xFF303A47),
        bottom = Color(0xFF151D28),
        edge = Color(0xFFB3C0D0),
    ),
    GRAY(
        title = "Серая",
        top = Color(0xFF58616C),
        bottom = Color(0xFF343B44),
        edge = Color(0xFFCDD3DC),
    ),
}
