/*
 * Progress styles with display titles; the constant's name is the stored preference value.
 */
package tv.aldaria.foundation.ui

enum class MobileProgressKind(val title: String) {
    SOLID("Цельная"),
    BLOCKS("Кубики");
}
