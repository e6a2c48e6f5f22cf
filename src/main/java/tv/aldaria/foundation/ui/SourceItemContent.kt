/*
 * Renders one EPG source row of a lazy list as a composable function object: a title, a priority
 * and status line, and a wrapping row of chips built by SourceChipsContent. The row's item is
 * picked by index from items, while its priority is looked up in the live sourcesDelegate list, so
 * the number follows that state's current order.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SourceItemContent(
    private val items: List<EpgSource>,
    private val sourcesDelegate: State<List<EpgSource>>,
    private val context: Context,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val source = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(tvSurface)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Title
            Text(
                text = if (source.url.startsWith("file:")) "Импортированный XMLTV" else source.url,
                color = Color.White,
                fontSize = 17.sp,
            )

            // Priority + status line
            val priority = sourcesDelegate.value.indexOfFirst { it.url == source.url } + 1
            // Priority is the one-based position of the first source in sourcesDelegate with the
            // same url. If none matches, indexOfFirst returns -1 and the label shows 0. Disabled
            // sources show a fixed label in the muted color instead of their status.
            Text(
                text = "Приоритет $priority · " +
                    (if (source.manual) "Свой источник" else "Из плейлиста") +
                    " · " +
                    (if (source.enabled) source.status else "Отключён"),
                color = if (source.enabled) actionGreen else tvMuted,
                fontSize = 15.sp,
            )

            // Chips
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                content = remember(source, sourcesDelegate, context) {
                    // Keyed on source, the state object and context, so the chips content object
                    // is rebuilt only when one of them changes.
                    SourceChipsContent(context, source, sourcesDelegate)
                },
            )
        }
    }
}
