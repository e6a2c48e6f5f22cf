/*
 * Visibility modes for the panel: hidden, timed automatic display, or manual navigation.
 */
package tv.aldaria.foundation.ui

enum class PanelMode { HIDDEN, AUTO, MANUAL }
