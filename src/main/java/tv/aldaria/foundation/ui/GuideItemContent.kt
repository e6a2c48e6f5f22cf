/*
 * Renders one row of a channel's program guide, looked up by index in the shared program list. A
 * row shows the start time, a reminder marker, a live or archive hint, the title and, for future
 * programs, a reminder button. The key, click and reminder handlers all receive the same
 * reminderProgram and detail states, which the caller owns. The archive URL comes from EpgHub and
 * is looked up again whenever the revision state changes.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import tv.aldaria.foundation.iptv.EpgProgram

/**
 * Per-item content for the EPG list: start time, reminder and archive/live
 * markers, title and a reminder button for future programs.
 */
class GuideItemContent(
    private val items: List<EpgProgram>,
    private val entry: ChannelEntry,
    private val onArchive: (String, EpgProgram) -> Unit,
    private val revision: State<Int>,
    private val context: Context,
    private val reminderProgram: MutableState<EpgProgram?>,
    private val detail: MutableState<EpgProgram?>,
    private val dateFormat: SimpleDateFormat,
    private val remindedStarts: Set<Long>,
) {
    @Composable
    fun LazyItemScope.ItemInternal(i: Int) {
        // The index must lie within items, or the list lookup throws.
        val program = items[i]
        // Reading revision here makes a new revision recompose the item, and it also serves as a
        // remember key.
        val rev = revision.value
        // The URL may be null and is rebuilt only when the entry, the program or the revision
        // changes, so bumping the revision refreshes it.
        val archiveUrl = remember(entry, program, rev) {
            EpgHub.archiveUrl(context, entry, program)
        }

        TvTile(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .onPreviewKeyEvent(
                        remember(program) {
                            // The handler is kept for as long as the program stays the same.
                            GuideKeyHandler(
                                program = program,
                                reminderProgram = reminderProgram,
                                detail = detail,
                            )
                        },
                    ),
            onClick = remember(archiveUrl, program, onArchive) {
                // Because archiveUrl is a key, a URL that appears after a revision bump reaches
                // the click handler, which also receives a null URL.
                GuideArchiveClick(
                    url = archiveUrl,
                    program = program,
                    onArchive = onArchive,
                    detail = detail,
                )
            },
            selected = program.isLive(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = dateFormat.format(Date(program.startTime)),
                    fontSize = 13.sp,
                    color = tvMuted,
                )
                Spacer(Modifier.weight(1f))
                // Reminders are matched by start time alone, so two programs that start at the
                // same time share the marker.
                if (program.startTime in remindedStarts) {
                    TvIcon(
                        sym = TvSymbol.BELL,
                        tint = focusYellow,
                        modifier = Modifier.size(18.dp),
                    )
                    Text(
                        text = " Напоминание",
                        fontSize = 12.sp,
                        color = tvMuted,
                    )
                }
                // Live status takes precedence, so a live program that also has an archive URL
                // shows only the live hint.
                if (program.isLive()) {
                    Text("Сейчас в эфире", color = actionGreen, fontSize = 13.sp)
                } else if (archiveUrl != null) {
                    Text(
                        "ОК — смотреть архив",
                        color = actionGreen,
                        fontSize = 13.sp,
                    )
                }
            }
            Text(
                program.title,
                fontSize = 17.sp,
                color = Color.White,
            )
            // Only future programs get the reminder button, and its handler is kept for each
            // program.
            if (program.isFuture()) {
                val reminderClick = remember(program) {
                    GuideReminderClick(
                        program = program,
                        reminderProgram = reminderProgram,
                    )
                }
                TvActionButton(
                    "Напомнить",
                    onClick = reminderClick,
                )
            }
        }
    }

    /**
     * with(scope) supplies the receiver that the ItemInternal extension needs, so an instance can
     * be called like a content lambda.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        ItemInternal(i = index)
    }
}
