/*
 * Four listening states, each with the label shown to the user.
 */
package tv.aldaria.foundation.ui

enum class YulaListeningPhase(val label: String) {
    IDLE("Сказать команду"),
    PREPARING("Включаю микрофон…"),
    LISTENING("Слушаю…"),
    DECODING("Распознаю…")
}
