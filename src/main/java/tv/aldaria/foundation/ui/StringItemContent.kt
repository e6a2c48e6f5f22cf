/*
 * Renders the string at a given index as small white text in a lazy list row.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private class StringItemContent(
    private val items: List<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Blank or whitespace-only items are shown as a single space.
        Text(
            text = item.ifBlank { " " },
            color = Color.White,
            fontSize = 13.sp,
        )
    }
}
