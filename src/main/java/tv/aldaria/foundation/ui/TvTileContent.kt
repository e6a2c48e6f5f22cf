package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Tile body for a TV result: title, channel name and, when known, the programme time stamp.
@Composable
internal fun ColumnScope.TvTileContent(r: AiResult) {
    // The title may wrap to two lines; the channel name is kept to one.
    Text(r.title, color = Color.White, maxLines = 2)
    Text(r.entry.channel.name, color = tvMuted, maxLines = 1)
    // Without a programme, the tile shows no third line.
    r.program?.let { program ->
        Text(epgProgrammeStamp(program), color = tvMuted, fontSize = 11.sp)
    }
}
