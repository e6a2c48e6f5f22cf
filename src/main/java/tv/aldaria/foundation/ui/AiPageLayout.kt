/*
 * Lays out an AI page and its query controls, switching between a touch layout and a wider layout
 * through the `mobile` flag, which defaults to touchUi(). Callers pass their own header, list
 * content and input field as slots. The same test tags are set in both branches, so tests find the
 * same nodes in either layout.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * On mobile the header becomes the first item of one scrolling list, so it scrolls away with the
 * results. Otherwise the header stays fixed above a list that fills the remaining height.
 */
@Composable
fun AiPageLayout(
    mobile: Boolean = touchUi(),
    header: @Composable () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    if (mobile) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .nightBackdrop()
                .padding(12.dp)
                .testTag("ai_page"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed key "ai_controls" keeps the header's item identity stable. Content items
            // must not reuse this key, because LazyColumn requires unique keys.
            item(key = "ai_controls") { header() }
            content()
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .nightBackdrop()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            header()
            // weight(1f) gives the list all the height left after the header and the 8.dp spacing,
            // so a long list never pushes the header off screen.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .testTag("ai_page"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    }
}

/**
 * The field slot receives a modifier that it must apply, because that modifier carries the layout
 * width and the "ai_query_field" tag.
 */
@Composable
fun AiQueryControls(
    mobile: Boolean = touchUi(),
    field: @Composable (Modifier) -> Unit,
    onSearch: () -> Unit,
    onVoice: () -> Unit,
) {
    if (mobile) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            field(Modifier.fillMaxWidth().testTag("ai_query_field"))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Equal weights split the row, so each button takes half of the width.
                TvActionButton("Найти", Modifier.weight(1f).testTag("ai_search_button"), onClick = onSearch)
                TvActionButton("Голос", Modifier.weight(1f).testTag("ai_voice_button"), onClick = onVoice)
            }
        }
    } else {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The field takes whatever width the two buttons leave, while the buttons keep their
            // natural size.
            field(Modifier.weight(1f).testTag("ai_query_field"))
            TvActionButton("Найти", Modifier.testTag("ai_search_button"), onClick = onSearch)
            TvActionButton("Микрофон", Modifier.testTag("ai_voice_button"), onClick = onVoice)
        }
    }
}
