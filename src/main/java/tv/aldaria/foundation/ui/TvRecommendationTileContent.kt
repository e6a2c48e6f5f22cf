/*
 * Draws a recommendation tile inside a column. At the top is a header row with the channel
 * artwork, the channel name and a title of up to two lines. Below it comes either a note that no
 * programme was found, or the programme's time stamp with a progress bar while it is live. A
 * one-line reason closes the tile. The stamp, the live check and the progress all read the same
 * shared current-time state.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reading nowState here makes the live stamp and progress follow each change of the current time.
 */
@Composable
internal fun ColumnScope.TvRecommendationTileContent(
    result: AiResult,
    now: MutableLongState,
) {
    val nowState = now
    run {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            ChannelArtwork(
                result.entry.channel.logo,
                result.entry.channel.name,
                Modifier.size(52.dp),
            )
            // A weight of 1 lets the text column take the width left after the 52 dp artwork and
            // the spacing.
            Column(Modifier.weight(1f).fillMaxWidth()) {
                Text(result.entry.channel.name, color = tvMuted, fontSize = 12.sp, maxLines = 1)
                Text(
                    text = result.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("ai_tv_title_${result.id}"),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
        // This shows only when no programme is attached, and the text says that no EPG programme
        // was found for the channel.
        if (result.program == null) {
            Text(
                "Программа EPG для канала не найдена",
                color = tvMuted,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
        result.program?.let { program ->
            Text(
                epgProgrammeStamp(program, nowState.longValue),
                color = Color(0xFFCED7E3),
                fontSize = 11.sp,
                maxLines = 2,
            )
            // The bar appears only while the programme is live at the current time.
            if (program.isLive(nowState.longValue))
                EpgCompletion(program.progress(nowState.longValue), Modifier.fillMaxWidth())
        }
        Text(
            result.reason,
            color = tvMuted,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
