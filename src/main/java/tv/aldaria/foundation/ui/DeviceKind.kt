/*
 * Lists the device layouts a user can pick, each with a Russian title, a short note and an accent
 * color for its choice tile.
 */
package tv.aldaria.foundation.ui

import androidx.compose.ui.graphics.Color

enum class DeviceKind(val title: String, val note: String, val color: Color) {
    TV("Приставка / ТВ", "Пульт · привычный интерфейс ТВ", Color(0xFFE1C875)),
    PHONE("Телефон", "Касания · компактное оформление", Color(0xFF7BD2CD)),
    TABLET("Планшет", "Касания · больше места для контента", Color(0xFFB59CE2))
}
