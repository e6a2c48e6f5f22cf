/*
 * Value type pairing a category's id and name with its icon and color.
 */
package tv.aldaria.foundation.ui

import androidx.compose.ui.graphics.Color

data class Category(val id: String, val name: String, val icon: TvSymbol, val color: Color)
