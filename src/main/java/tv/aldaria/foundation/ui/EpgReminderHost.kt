package tv.aldaria.foundation.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.aldaria.foundation.iptv.EpgProgram

// The dialog texts are the decompiled lambdas of the reminder UI's composable singletons.
@Suppress("UNCHECKED_CAST")
private fun slot(lambda: Function2<Composer, Int, Unit>) = lambda as @Composable () -> Unit


/** Opens [reminder]'s menu, or closes it when it is the one open. */
internal fun toggleMenu(menu: MutableState<EpgReminder?>, reminder: EpgReminder) {
    menu.value = if (menu.value?.id == reminder.id) null else reminder
}

/**
 * Saves a reminder [minutes] before [program]. A clash with another reminder is left in [conflict]
 * and a refusal in [error]; a saved reminder closes the dialog.
 */
internal fun saveReminder(
    context: Context,
    channel: ChannelEntry,
    program: EpgProgram,
    onDismiss: () -> Unit,
    advance: MutableIntState,
    conflict: MutableState<EpgReminder?>,
    error: MutableState<String?>,
    minutes: Int,
    replaceConflict: String? = null,
) {
    advance.intValue = minutes
    val result = EpgReminders.save(context, channel, program, minutes, replaceConflict)
    when {
        result.conflict != null -> conflict.value = result.conflict
        result.error.isNotEmpty() -> error.value = result.error
        else -> { error.value = null; onDismiss() }
    }
}

/** Two reminders at one time: the viewer keeps one of the two programmes. */
@Composable
internal fun ReminderConflictDialog(
    conflict: MutableState<EpgReminder?>,
    channel: ChannelEntry,
    program: EpgProgram,
    advance: MutableIntState,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    val other = conflict.value ?: return
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { conflict.value = null },
        title = slot(`ComposableSingletons$EpgReminderUiKt`.priorityTitle),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${channel.channel.name} · ${epgProgrammeStamp(program)}")
                Text("${other.channel.channel.name} · ${epgProgrammeStamp(other.program)}", color = tvMuted)
            }
        },
        confirmButton = {
            TvActionButton(program.title) {
                conflict.value = null
                saveReminder(context, channel, program, onDismiss, advance, conflict, error, advance.intValue, other.id)
            }
        },
        dismissButton = { TvActionButton(other.program.title) { conflict.value = null; onDismiss() } },
    )
}

/**
 * The reminder a notification was tapped for ([requestId]), with the viewer's other reminders as a
 * strip or the whole list. Restores the alarms at start and asks for the notification permission
 * once reminders exist.
 */
@Composable
fun EpgReminderHost(requestId: String, onConsumed: () -> Unit, onOpenChannel: (ChannelEntry) -> Unit) {
    val context = LocalContext.current
    val revision by EpgReminders.revision.collectAsState()
    val asked = remember { mutableStateOf(false) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { EpgReminders.restore(context.applicationContext) } }
    LaunchedEffect(revision) {
        if (!asked.value && Build.VERSION.SDK_INT >= 33 && EpgReminders.all(context).isNotEmpty() &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            asked.value = true
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    if (requestId.isBlank()) return
    val reminders = remember(requestId, revision) { EpgReminders.visible(context) }
    val reminder = reminders.firstOrNull { it.id == requestId }
    if (reminder == null) {
        LaunchedEffect(requestId) { onConsumed() }
        return
    }
    val open = { r: EpgReminder -> onConsumed(); onOpenChannel(r.channel) }
    val menu = remember { mutableStateOf<EpgReminder?>(null) }
    val whole = remember { mutableStateOf(false) }
    val others = reminders.filter { it.id != reminder.id }
    AlertDialog(
        onDismissRequest = onConsumed,
        title = { Text(reminder.program.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${reminder.channel.channel.name} · ${epgProgrammeStamp(reminder.program)}", color = tvMuted)
                if (others.isNotEmpty() && whole.value) {
                    LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(others.size, StripItemKeyFull({ it.id }, others), StripContentTypeFull(StripNullItemKeyFull, others)) { i ->
                            StripFullWidthItem(i, others, menu)
                        }
                    }
                } else if (others.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(others.size, StripItemKey({ it.id }, others), StripContentType(StripNullItemKey, others)) { i ->
                            StripReminderItem(i, others, 220.dp, menu)
                        }
                        item {
                            TvTile(Modifier.width(160.dp), { whole.value = true }, content = `ComposableSingletons$EpgReminderUiKt`.allRemindersLabel)
                        }
                    }
                }
            }
        },
        confirmButton = { TvActionButton("Смотреть") { open(reminder) } },
        dismissButton = { TvActionButton("Не буду смотреть!") { EpgReminders.cancel(context, reminder.id); onConsumed() } },
    )
    menu.value?.let { r ->
        AlertDialog(
            onDismissRequest = { menu.value = null },
            title = slot(`ComposableSingletons$EpgReminderUiKt`.emptyTitle),
            text = { Column { ReminderTileContent(r) } },
            confirmButton = { TvActionButton("Смотреть") { menu.value = null; open(r) } },
            dismissButton = { TvActionButton("Не буду смотреть!") { EpgReminders.cancel(context, r.id); menu.value = null } },
        )
    }
}
