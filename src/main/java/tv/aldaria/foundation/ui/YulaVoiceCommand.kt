/*
 * Bundles a command kind with optional text and integer value, compared by contents.
 */
package tv.aldaria.foundation.ui

data class YulaVoiceCommand(
    val kind: String,
    val text: String = "",
    val value: Int = 0,
)
