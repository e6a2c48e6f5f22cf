/*
 * Category color schemes, each with its display title.
 */
package tv.aldaria.foundation.ui

enum class CategoryColorScheme(val title: String) { TECHNO("Техно"), STRICT("Строгий") }
