/*
 * Renders the viewer-profile controls: a row of profile buttons, parental toggles, adult and child
 * avatar pickers, a style switch and three dialogs (PIN, reset confirmation, child channel list).
 * Profile state is read from AiProfiles and re-read whenever its revision flow emits, so
 * selections made through AiProfiles show up on the next recomposition. Switching profiles goes
 * through pendingKind and the PIN dialog whenever a PIN check or PIN creation is required. The
 * child channel dialog runs a pipeline of effects: opening it loads entries, entries build a
 * search index off the main thread, and the index plus the query produce the debounced match list
 * shown in both lists.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.aldaria.foundation.R

/** AI-профили и управление permit-list. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ViewerControls(parentAuthorized: Boolean = false) {
    val context = LocalContext.current
    val pinStore = remember { ChannelLibrary(context) }
    val revision = AiProfiles.revision.collectAsState()
    // Keyed on revision.value, so the active kind is cached between recompositions and fetched
    // again only when AiProfiles reports a new revision.
    val selectedKind = remember(revision.value) { AiProfiles.active(context) }
    val pendingKind = remember { mutableStateOf<ViewerKind?>(null) }
    val showChildChannels = remember { mutableStateOf(false) }
    val confirmReset = remember { mutableStateOf(false) }
    val channelQuery = remember { mutableStateOf("") }
    val entries = remember { mutableStateOf<List<ChannelEntry>>(emptyList()) }
    val autoChildChannels = remember { mutableStateOf<List<ChannelEntry>>(emptyList()) }
    val childSearchIndex = remember { mutableStateOf<List<SearchChannel>>(emptyList()) }
    // The checkboxes below read membership from this set, which is likewise refreshed only when
    // the revision changes.
    val permittedKeys = remember(revision.value) { AiProfiles.childKeys(context) }
    // Entries are loaded each time the dialog is opened; closing it does nothing here, so the
    // previous list stays in memory until the next open.
    LaunchedEffect(showChildChannels.value) {
        if (showChildChannels.value) entries.value = AiCatalog.entries(context)
    }
    LaunchedEffect(entries.value) {
        // The index is rebuilt on the Default dispatcher whenever the loaded entry list changes,
        // keeping the search work off the main thread.
        childSearchIndex.value = withContext(Dispatchers.Default) { entries.searchChildIndex() }
    }
    LaunchedEffect(childSearchIndex.value, channelQuery.value) {
        // Debounce the filter before searching.
        delay(100L)
        // Because the effect is keyed on both the index and the query, a new keystroke restarts it
        // and cancels a pending delay, so typing two characters 50 ms apart runs only one search.
        autoChildChannels.value =
            withContext(Dispatchers.Default) { childSearchIndex.searchChildMatches(channelQuery) }
    }

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // One button per ViewerKind value, highlighted when it matches the active profile.
        ViewerKind.entries.forEach { kind ->
            TvActionButton(kind.title, selected = kind == selectedKind) {
                if (kind != selectedKind) {
                    // Leaving the child profile always requires the PIN dialog; entering it
                    // requires the dialog only when no PIN exists yet, so one can be created. For
                    // example, switching from an adult profile to CHILD with a PIN already set
                    // selects CHILD at once, while switching from CHILD back to an adult profile
                    // waits for the PIN.
                    if (selectedKind == ViewerKind.CHILD || (kind == ViewerKind.CHILD && !pinStore.hasPin())) {
                        pendingKind.value = kind
                    } else {
                        AiProfiles.select(context, kind)
                    }
                }
            }
        }
        // Parental actions are hidden while the child profile is active unless the caller passes
        // parentAuthorized = true.
        if (selectedKind != ViewerKind.CHILD || parentAuthorized) {
            TvActionButton("Каналы ребёнка") { showChildChannels.value = true }
            TvActionButton("Без ужасов", selected = "horror" in AiProfiles.banned(context)) {
                // Passes the negation of the current state, so each press flips whether "horror"
                // is in the banned set.
                AiProfiles.banHorror(context, "horror" !in AiProfiles.banned(context))
            }
            TvActionButton("Сбросить интересы") { confirmReset.value = true }
        }
    }

    // The same visibility rule as the button row applies to the appearance settings.
    if (selectedKind != ViewerKind.CHILD || parentAuthorized) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Аватар взрослого", color = Color.White, fontSize = 16.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each pair holds the stored female flag and its label; a tile is selected when
                // the saved flag for the adult avatar equals its own flag.
                listOf(false to "Мужчина", true to "Женщина").forEach { (female, title) ->
                    TvTile(
                        onClick = { ProfileAppearance.setFemale(context, child = false, value = female) },
                        selected = ProfileAppearance.female(context, child = false) == female,
                        cornerRadius = 8.dp,
                        compact = true,
                        contentPadding = 12.dp,
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            LocalArtwork(if (female) R.drawable.art56_avatar_woman else R.drawable.art56_avatar_man, Modifier.size(40.dp))
                            Text(title, color = Color.White)
                        }
                    }
                }
            }
            Text("Аватар ребёнка", color = Color.White, fontSize = 16.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Same pattern as the adult avatars, but reading and writing the child avatar
                // setting.
                listOf(false to "Мальчик", true to "Девочка").forEach { (female, title) ->
                    TvTile(
                        onClick = { ProfileAppearance.setFemale(context, child = true, value = female) },
                        selected = ProfileAppearance.female(context, child = true) == female,
                        cornerRadius = 8.dp,
                        compact = true,
                        contentPadding = 12.dp,
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            LocalArtwork(if (female) R.drawable.art56_avatar_girl else R.drawable.art56_avatar_boy, Modifier.size(40.dp))
                            Text(title, color = Color.White)
                        }
                    }
                }
            }
            Text("Оформление активного профиля", color = Color.White, fontSize = 16.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A single playful flag drives both buttons, so exactly one of the two is shown as
                // selected.
                TvActionButton("Графит", selected = !ProfileAppearance.playful(context)) { ProfileAppearance.setPlayful(context, false) }
                TvActionButton("Детское", selected = ProfileAppearance.playful(context)) { ProfileAppearance.setPlayful(context, true) }
            }
        }
    }

    // The dialog stays open while a kind is pending; dismissing clears it without switching, and a
    // successful PIN entry selects the kind and then clears it.
    pendingKind.value?.let { kind ->
        PinDialog(
            title = if (pinStore.hasPin()) "PIN взрослого" else "Задайте PIN для выхода из детского профиля",
            manager = pinStore,
            createIfMissing = !pinStore.hasPin(),
            onDismiss = { pendingKind.value = null },
        ) {
            AiProfiles.select(context, kind)
            pendingKind.value = null
        }
    }
    if (confirmReset.value) {
        // Reset runs only from the confirm button; dismissing or cancelling just hides the dialog.
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            confirmButton = {
                TvActionButton("Сбросить") {
                    AiProfiles.reset(context)
                    confirmReset.value = false
                }
            },
            dismissButton = { TvActionButton("Отмена") { confirmReset.value = false } },
            title = { Text("Сбросить интересы?") },
            text = { Text("Рекомендации профиля начнутся заново.") },
        )
    }

    if (showChildChannels.value) {
        AlertDialog(
            onDismissRequest = { showChildChannels.value = false },
            confirmButton = { TvActionButton("Готово") { showChildChannels.value = false } },
            title = { Text("Каналы ребёнка") },
            text = {
                Column {
                    Text(
                        "Разрешайте только проверенные каналы. AI не определяет возрастную пригодность по одному названию.",
                        color = tvMuted,
                        fontSize = 14.sp,
                    )
                    A4TextInput(
                        channelQuery.value,
                        { channelQuery.value = it },
                        label = { Text("Поиск канала") },
                        singleLine = true,
                        preview = {
                            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // The preview under the search field shows at most the first 100
                                // matches, keyed by lockKey; Compose requires these keys to be
                                // unique within one list.
                                items(autoChildChannels.value.take(100), key = { it.lockKey }) { channel ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                        // The checkbox passes its new checked value to allowChild,
                                        // which adds or removes the channel for the child profile.
                                        Checkbox(channel.lockKey in permittedKeys, {
                                            AiProfiles.allowChild(context, channel, it)
                                        })
                                        Text(channel.safeDisplayName(), color = Color.White, modifier = Modifier.weight(1f))
                                    }
                                }
                            }
                        },
                    )
                    // The full match list has no item limit, but its height is capped at 350 dp so
                    // the dialog stays within the screen.
                    LazyColumn(modifier = Modifier.heightIn(max = 350.dp)) {
                        items(autoChildChannels.value, key = { it.lockKey }) { channel ->
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(channel.lockKey in permittedKeys, {
                                    AiProfiles.allowChild(context, channel, it)
                                })
                                Text(channel.safeDisplayName(), color = Color.White, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            },
        )
    }
}
