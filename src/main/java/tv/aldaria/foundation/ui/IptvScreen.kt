/*
 * Shows the IPTV browser in three levels: the playlists, then the categories of the open playlist,
 * then the channels of one category, and hands off to the player when a channel is chosen.
 * A4IptvScreen holds all state in remembered holders. Each dialog is driven by a nullable holder
 * that renders while it is set and clears itself before it acts. Loading runs in coroutines on
 * Dispatchers.IO and reports through busy and error, while LibraryRevision changes rebuild the
 * open playlist. MovableGrid serves both the category and channel levels and shares move-mode
 * state with the menus and key handlers: a menu starts a move, and finishMove or cancelMove ends
 * it.
 */
package tv.aldaria.foundation.ui

import android.net.Uri
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A pending text prompt. initial fills the field, and done receives the raw text on Save; the
 * callers here trim it and ignore blank input.
 */
private class TextAsk(val title: String, val initial: String, val done: (String) -> Unit)

/**
 * searchOnly opens search at once and leaves the screen when search is dismissed. lastOnly plays
 * the last allowed channel on start and leaves the screen when the player closes.
 */
@Composable
fun A4IptvScreen(onBack: () -> Unit, searchOnly: Boolean = false, lastOnly: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { PlaylistStore(context) }
    val library = remember { ChannelLibrary(context) }
    val layout = remember { BrowseLayout(context) }
    /**
     * The revision is used as a key for remember and LaunchedEffect below, so any library change
     * re-reads names, order, locks and favourites.
     */
    val revision by LibraryRevision.value.collectAsState()
    val playlists = remember { mutableStateOf<List<M3uPlaylist>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val playlist = remember { mutableStateOf<M3uPlaylist?>(null) }
    val entries = remember { mutableStateOf<List<ChannelEntry>>(emptyList()) }
    val snapshot = remember { mutableStateOf(BrowseSnapshot()) }
    val category = remember { mutableStateOf<String?>(null) }
    /**
     * Focus positions for each level. selectedCategory is reset to 0 when a playlist opens, and
     * selectedChannel when a category opens.
     */
    val selectedPlaylist = remember { mutableIntStateOf(0) }
    val selectedCategory = remember { mutableIntStateOf(0) }
    val selectedChannel = remember { mutableIntStateOf(0) }
    /**
     * Move mode is three values. movingScope names the grid being reordered (pid for categories,
     * "pid|categoryId" for channels) and is null when no move is active. movingIds is the working
     * order of keys, and movingIndex is the current position of the moved tile.
     */
    val movingScope = remember { mutableStateOf<String?>(null) }
    val movingIndex = remember { mutableStateOf<Int?>(null) }
    val movingIds = remember { mutableStateOf<List<String>?>(null) }
    val searchOpen = remember { mutableStateOf(searchOnly) }
    val query = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    /**
     * The queue and start index for the player. While this is set, the screen renders only the
     * player.
     */
    val player = remember { mutableStateOf<Pair<List<ChannelEntry>, Int>?>(null) }
    /**
     * Lock keys already opened by PIN. They live only as long as this composition, so each key is
     * asked for once per screen instance.
     */
    val granted = remember { mutableStateOf(setOf<String>()) }
    /**
     * When set, the PinDialog at the end is shown, and this action runs after the PIN is accepted.
     */
    val pinAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val addOpen = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val playlistMenu = remember { mutableStateOf<M3uPlaylist?>(null) }
    val delete = remember { mutableStateOf<M3uPlaylist?>(null) }
    val categoryMenu = remember { mutableStateOf<Category?>(null) }
    val channelMenu = remember { mutableStateOf<ChannelEntry?>(null) }
    val conflict = remember { mutableStateOf<Pair<ChannelEntry, ChannelEntry>?>(null) }
    val ask = remember { mutableStateOf<TextAsk?>(null) }
    val shortcut = remember { SearchShortcut() }

    /**
     * Runs the action directly when the item is not locked, when the library's lock feature is
     * off, or when the key was already granted. Otherwise it defers a wrapper that records the key
     * and then acts. For example, a locked key "k" asks for the PIN the first time and opens
     * directly the second time.
     */
    fun unlocked(locked: Boolean, key: String, action: () -> Unit) {
        if (!locked || !library.enabled() || key in granted.value) action()
        else pinAction.value = { granted.value = granted.value + key; action() }
    }
    // Changing a lock always asks for the PIN, and creates it when none is set yet.
    fun changeLock(action: () -> Unit) { pinAction.value = action }
    /**
     * Checks the lock of the chosen entry, keyed by its lockKey, before the player opens.
     */
    fun openChannel(queue: List<ChannelEntry>, index: Int) {
        // An index outside the queue, including any index into an empty queue, does nothing.
        val entry = queue.getOrNull(index) ?: return
        unlocked(library.locked(entry), entry.lockKey) { player.value = queue to index }
    }
    /**
     * The folder lock key for a playlist is "folder:<id>". Categories use
     * "folder:<pid>|<categoryId>", so the two never collide.
     */
    fun openPlaylist(p: M3uPlaylist) = unlocked(library.folderLocked(p.id), "folder:${p.id}") {
        scope.launch {
            // busy is cleared after the call in every case, because runCatching turns any failure
            // into the onFailure branch instead of throwing.
            busy.value = true
            runCatching { withContext(Dispatchers.IO) { openPlaylistLoaded(store, p, library, context, layout) } }
                .onSuccess { (list, browse) ->
                    entries.value = list; snapshot.value = browse
                    // The state is changed only on success, so a failed load keeps the current
                    // view. Setting playlist.value starts the revision effect keyed on its id.
                    selectedCategory.intValue = 0; category.value = null; playlist.value = p
                }
                .onFailure { error.value = it.message.orEmpty() }
            busy.value = false
        }
    }
    /**
     * source is either the stored address or a newly typed one. The playlist list is always
     * replaced. The open view is updated only when the refreshed playlist is the one being shown.
     */
    fun refresh(p: M3uPlaylist, source: String) = scope.launch {
        busy.value = true
        runCatching { withContext(Dispatchers.IO) { refreshLoaded(store, p, source, context, layout) } }
            .onSuccess { (updated, list, all) ->
                playlists.value = all
                if (playlist.value?.id == p.id) { playlist.value = updated; entries.value = list }
            }
            .onFailure { error.value = it.message.orEmpty() }
        busy.value = false
    }
    /**
     * Uses the system document picker with any MIME type; a cancelled pick gives null and does
     * nothing. The add dialog closes only if pickPlaylist left no error.
     */
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch { pickPlaylist(busy, context, uri, store, playlists, error); if (error.value.isBlank()) addOpen.value = false }
    }

    /**
     * Runs once per composition. EPG and country names start in parallel with the playlist load,
     * and loaded is set after success or failure, so the empty-list message cannot appear while
     * loading.
     */
    LaunchedEffect(Unit) {
        EpgHub.start(context)
        launch { CountryNames.load() }
        withContext(Dispatchers.IO) { loadAll(store) }
            .onSuccess { playlists.value = it }
            .onFailure { error.value = it.message.orEmpty() }
        loaded.value = true
        // The last channel goes through openChannel, so its lock still applies. The screen leaves
        // only when the player closes.
        if (lastOnly) {
            val last = withContext(Dispatchers.IO) { LastAllowedChannel(library, context, AiProfiles.active(context)).find() }
            if (last != null) openChannel(listOf(last), 0) else error.value = "Недавних каналов пока нет"
        }
    }
    // Library changes (favourites, order, names, hidden categories, profile) rebuild the open playlist.
    LaunchedEffect(playlist.value?.id, revision) {
        // Nothing to rebuild while the playlist list is shown.
        if (playlist.value == null) return@LaunchedEffect
        // A failure here leaves the previous entries and snapshot on screen.
        runCatching { withContext(Dispatchers.IO) { loadedEntriesBrowse(library, playlist, store, context, layout, entries) } }
            .onSuccess { (list, browse) -> entries.value = list; snapshot.value = browse }
    }

    /**
     * The early return skips everything below, including BackHandler, so Back is handled by the
     * player while it is visible.
     */
    player.value?.let { (queue, index) ->
        IptvPlayerScreen(channels = queue, initialIndex = index, onBack = {
            player.value = null
            if (lastOnly) onBack()
        })
        return
    }

    /**
     * The order matters: an active move is cancelled before any level is closed, and only at the
     * playlist list does Back leave the screen.
     */
    BackHandler {
        when {
            movingScope.value != null -> cancelMove(movingScope, movingIndex, movingIds)
            category.value != null -> category.value = null
            // The snapshot is cleared with the playlist, so the categories of the closed playlist
            // are not kept.
            playlist.value != null -> { playlist.value = null; snapshot.value = BrowseSnapshot() }
            else -> onBack()
        }
    }

    val current = playlist.value
    val pid = current?.id.orEmpty()
    /**
     * The saved order for this playlist is applied first, then user names. Ids starting with the
     * NUL character keep their built-in names and are never renamed.
     */
    val categories = remember(snapshot.value, revision) {
        layout.ordered(pid, snapshot.value.categories) { it.id }
            .map { if (it.id.startsWith('\u0000')) it else it.copy(name = layout.categoryName(pid, it.id)) }
    }
    /**
     * If the open category no longer exists, for example after it is hidden, this is null and the
     * category grid shows again, even though category.value is still set.
     */
    val openCategory = categories.firstOrNull { it.id == category.value }
    val channels = remember(snapshot.value, openCategory?.id, revision) {
        // Channels are ordered by key in the scope "pid|categoryId", the same scope the channel
        // menu uses when it starts a move. A missing section gives an empty grid.
        openCategory?.let { layout.ordered("$pid|${it.id}", snapshot.value.sections[it.id].orEmpty()) { e -> e.key } }.orEmpty()
    }

    Column(
        Modifier.fillMaxSize().background(tvBackground).padding(16.dp)
            .onPreviewKeyEvent(remember { SearchKeyHandler(shortcut, movingScope, movingIndex, movingIds, searchOpen) }),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                openCategory?.name ?: current?.name ?: "Телевидение",
                color = Color.White, fontSize = 24.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (current == null) {
                TvActionButton("Добавить плейлист") { name.value = ""; address.value = ""; addOpen.value = true }
            } else {
                // Opens the menu for the focused item at the current level. getOrNull turns a
                // stale index into null, and then no menu opens.
                TvActionButton("Изменить") {
                    if (openCategory == null) categoryMenu.value = categories.getOrNull(selectedCategory.intValue)
                    else channelMenu.value = channels.getOrNull(selectedChannel.intValue)
                }
            }
            TvActionButton("Поиск") { searchOpen.value = true }
            // Steps up one level. Cancelling a move is left to BackHandler and the grid's key
            // handler.
            TvActionButton("Назад") {
                if (openCategory != null) category.value = null
                else if (current != null) playlist.value = null
                else onBack()
            }
        }
        if (movingScope.value != null) Text("Перемещение: стрелки — сдвинуть, OK — сохранить, Назад — отменить", color = focusYellow, fontSize = 14.sp)
        if (busy.value) Text("Загрузка…", color = tvMuted)
        if (error.value.isNotBlank()) Text(error.value, color = focusYellow, fontSize = 15.sp)
        when {
            current == null -> PlaylistList(playlists.value, loaded.value, selectedPlaylist, library, revision, ::openPlaylist) { playlistMenu.value = it }
            openCategory == null -> {
                // The artwork index is rebuilt only when entries change, not on every
                // recomposition.
                val artwork = remember(entries.value) { GroupArtworkIndex(entries.value) }
                // Category tiles are at least 250 by 96, and a move here is scoped to pid.
                MovableGrid(
                    categories, { it.id }, pid, 250f, 96f, selectedCategory, movingScope, movingIndex, movingIds,
                    onFinish = { finishMove(movingScope, layout, movingIndex, selectedCategory, selectedChannel, movingIds) },
                    onOpen = { c ->
                        unlocked(!c.id.startsWith('\u0000') && library.folderLocked(pid, c.id), "folder:$pid|${c.id}") {
                            // Opening a category focuses its first channel.
                            selectedChannel.intValue = 0; category.value = c.id
                        }
                    },
                    onMenu = { categoryMenu.value = it },
                    accent = { c -> categoryAccent(c, snapshot.value.sections[c.id].orEmpty()) },
                ) { c ->
                    val count = snapshot.value.counts[c.id] ?: 0
                    // Touch layouts show a compact row with the count, while TV layouts use the
                    // full tile content.
                    if (touchUi()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            CategoryEmblem(c.name, c.icon, Modifier.size(42.dp), remember(c.id, artwork) { artwork.logoFor(c.id) })
                            Column {
                                Text(c.name, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Text(channelCountLabel(count), color = tvMuted, fontSize = 13.sp)
                            }
                        }
                    } else {
                        CategoryTileContent(c.name, c.icon, count, snapshot.value.sections[c.id].orEmpty())
                    }
                }
            }
            else -> MovableGrid(
                channels, { it.key }, "$pid|${openCategory.id}", 300f, 92f, selectedChannel, movingScope, movingIndex, movingIds,
                onFinish = { finishMove(movingScope, layout, movingIndex, selectedCategory, selectedChannel, movingIds) },
                onOpen = { e -> openChannel(channels, channels.indexOf(e)) },
                onMenu = { channelMenu.value = it },
            ) { e -> ChannelTileBody(e, library, revision) }
        }
    }

    if (searchOpen.value) {
        // Declared inside the if-block, so it starts empty each time search opens.
        val loadError = remember { mutableStateOf("") }
        // The index is null while loading and is rebuilt whenever the playlists, the open playlist
        // or its entries change. On failure the message is kept and the index becomes an empty
        // list.
        val index by produceState<List<SearchChannel>?>(null, playlists.value, playlist.value, entries.value) {
            value = runCatching {
                withContext(Dispatchers.IO) { searchChannelsLoader(playlist, entries, playlists, store, context, layout) }
            }.getOrElse { loadError.value = it.message.orEmpty(); emptyList() }
        }
        ChannelSearchDialog(
            index = index.orEmpty(),
            loading = index == null || !loaded.value,
            loadError = loadError.value,
            query = query.value,
            onQuery = { query.value = it },
            onDismiss = { searchOpen.value = false; if (searchOnly) onBack() },
            onPlay = { entry, matched -> openChannel(matched, matched.indexOf(entry).coerceAtLeast(0)) },
        )
    }
    if (addOpen.value) {
        AlertDialog(
            onDismissRequest = { addOpen.value = false },
            title = { Text("Добавить плейлист") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    A4TextInput(name.value, { name.value = it }, label = { Text("Название") })
                    A4TextInput(address.value, { address.value = it }, label = { Text("Адрес M3U (http/https)") })
                    // The error is cleared before picking, so the check after the pick sees only
                    // this attempt's error.
                    TvActionButton("Файл с устройства") { error.value = ""; picker.launch(arrayOf("*/*")) }
                    if (busy.value) Text("Загрузка…", color = tvMuted)
                    if (error.value.isNotBlank()) Text(error.value, color = focusYellow)
                }
            },
            confirmButton = {
                TvActionButton("Добавить") {
                    // The busy guard stops a second save from starting while one is running.
                    if (!busy.value) scope.launch {
                        error.value = ""
                        savePlaylist(busy, store, name, address, playlists, error)
                        if (error.value.isBlank()) addOpen.value = false
                    }
                }
            },
            dismissButton = { TvActionButton("Отмена") { addOpen.value = false } },
        )
    }
    /**
     * The info text starts blank, so the dialog can show before the archive count on IO finishes.
     */
    playlistMenu.value?.let { p ->
        val info by produceState("", p) { value = withContext(Dispatchers.IO) { archiveInfoCounter(store, p) } }
        // Blank parts are dropped, so the info shows the count and the address, or just whichever
        // one is present.
        MenuDialog(p.name, listOf(info, store.source(p.id)).filter { it.isNotBlank() }.joinToString("\n"), { playlistMenu.value = null }) {
            TvActionButton("Обновить") { playlistMenu.value = null; refresh(p, store.source(p.id)) }
            TvActionButton("Изменить адрес") {
                playlistMenu.value = null
                // Blank input is ignored. Otherwise the playlist is refreshed from the trimmed new
                // address.
                ask.value = TextAsk("Новый адрес плейлиста", store.source(p.id)) { if (it.isNotBlank()) refresh(p, it.trim()) }
            }
            TvActionButton("Переименовать") {
                playlistMenu.value = null
                // The name is stored first, then the whole list is re-read from the store so the
                // new name shows.
                ask.value = TextAsk("Название плейлиста", p.name) { value ->
                    if (value.isNotBlank()) { store.rename(p.id, value.trim()); playlists.value = store.all() }
                }
            }
            TvActionButton(if (library.folderLocked(p.id)) "Снять блокировку" else "Заблокировать") {
                // The toggle goes through changeLock, so even an already-granted folder asks for
                // the PIN again.
                playlistMenu.value = null; changeLock { library.toggleFolderLock(p.id) }
            }
            TvActionButton("Удалить") { playlistMenu.value = null; delete.value = p }
        }
    }
    delete.value?.let { p ->
        AlertDialog(
            onDismissRequest = { delete.value = null },
            title = { Text("Удалить плейлист «${p.name}»?") },
            confirmButton = {
                TvActionButton("Удалить") {
                    // On failure the error is shown and the dialog is closed. On success,
                    // removePlaylistFromList is given both playlists and delete to update.
                    scope.launch { runCatching { removePlaylistFromList(store, p, playlists, delete) }.onFailure { error.value = it.message.orEmpty(); delete.value = null } }
                }
            },
            dismissButton = { TvActionButton("Отмена") { delete.value = null } },
        )
    }
    categoryMenu.value?.let { c ->
        val group = !c.id.startsWith('\u0000')
        MenuDialog(c.name, channelCountLabel(snapshot.value.counts[c.id] ?: 0), { categoryMenu.value = null }) {
            TvActionButton("Переместить") {
                categoryMenu.value = null
                // The scope pid matches the category grid's moveScope, which turns on move mode in
                // that grid. The ids capture the current displayed order.
                movingScope.value = pid; movingIds.value = categories.map { it.id }; movingIndex.value = categories.indexOf(c)
            }
            if (group) {
                TvActionButton("Переименовать") {
                    categoryMenu.value = null
                    // The new name is stored in the layout under the playlist's id and the
                    // category's id.
                    ask.value = TextAsk("Название раздела", c.name) { if (it.isNotBlank()) layout.renameCategory(pid, c.id, it.trim()) }
                }
                // Hiding goes through the layout for this playlist.
                TvActionButton("Скрыть раздел") { categoryMenu.value = null; layout.deleteCategory(pid, c.id) }
                TvActionButton(if (library.folderLocked(pid, c.id)) "Снять блокировку" else "Заблокировать") {
                    categoryMenu.value = null; changeLock { library.toggleFolderLock(pid, c.id) }
                }
            }
        }
    }
    channelMenu.value?.let { e ->
        MenuDialog(e.channel.name, "${e.playlistName} · ${e.channel.group}", { channelMenu.value = null }) {
            TvActionButton(if (library.favorite(e)) "Убрать из избранного" else "В избранное") {
                channelMenu.value = null; library.toggleFavorite(e)
            }
            TvActionButton(if (library.globalFavorite(e)) "Убрать из глобального" else "В глобальное избранное") {
                channelMenu.value = null
                // Another entry already in the global favourites that library.duplicate reports
                // for this channel, or null.
                val same = library.duplicate(e)
                // If this channel is already global, it is removed. If a duplicate exists, the
                // user chooses through the conflict dialog. Otherwise it is added. For example, a
                // duplicate from playlist A, while adding from B, shows "replace A with B?".
                when {
                    library.globalFavorite(e) -> library.removeGlobal(e)
                    same != null -> conflict.value = same to e
                    else -> library.addGlobal(e)
                }
            }
            TvActionButton(if (library.channelLocked(e)) "Снять блокировку" else "Заблокировать") {
                channelMenu.value = null; changeLock { library.toggleLock(e) }
            }
            TvActionButton("Переместить") {
                channelMenu.value = null
                // category.value equals openCategory.id whenever the channel grid is shown, so
                // this scope matches the channel grid's moveScope.
                movingScope.value = "$pid|${category.value}"; movingIds.value = channels.map { it.key }; movingIndex.value = channels.indexOf(e)
            }
        }
    }
    conflict.value?.let { (old, new) ->
        AlertDialog(
            onDismissRequest = { conflict.value = null },
            title = { Text("Канал уже в глобальном избранном") },
            text = { Text("«${old.channel.name}» из плейлиста «${old.playlistName}». Заменить его каналом из «${new.playlistName}»?") },
            confirmButton = { TvActionButton("Заменить") { library.addGlobal(new); conflict.value = null } },
            dismissButton = { TvActionButton("Отмена") { conflict.value = null } },
        )
    }
    ask.value?.let { request ->
        val text = remember(request) { mutableStateOf(request.initial) }
        AlertDialog(
            onDismissRequest = { ask.value = null },
            title = { Text(request.title) },
            text = { A4TextInput(text.value, { text.value = it }) },
            confirmButton = { TvActionButton("Сохранить") { ask.value = null; request.done(text.value) } },
            dismissButton = { TvActionButton("Отмена") { ask.value = null } },
        )
    }
    pinAction.value?.let { action ->
        PinDialog(library, !library.hasPin(), if (library.hasPin()) "Введите PIN" else "Задайте PIN", onDismiss = { pinAction.value = null }) {
            // pinAction is cleared before the action runs, so an action that sets a new pending
            // action keeps it.
            pinAction.value = null
            action()
        }
    }
}

/**
 * The info line is skipped when blank. The actions are stacked under it, and the only dialog
 * button is Close.
 */
@Composable
private fun MenuDialog(title: String, info: String, onDismiss: () -> Unit, actions: @Composable ColumnScope.() -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (info.isNotBlank()) Text(info, color = tvMuted, fontSize = 14.sp)
                actions()
            }
        },
        confirmButton = { TvActionButton("Закрыть", onClick = onDismiss) },
    )
}

@Composable
private fun PlaylistList(
    playlists: List<M3uPlaylist>,
    loaded: Boolean,
    selected: MutableIntState,
    library: ChannelLibrary,
    revision: Int,
    onOpen: (M3uPlaylist) -> Unit,
    onMenu: (M3uPlaylist) -> Unit,
) {
    val state = rememberLazyListState()
    // A new list of requesters is made whenever the count changes, which also restarts the focus
    // effect below.
    val requesters = remember(playlists.size) { List(playlists.size) { FocusRequester() } }
    LaunchedEffect(requesters) {
        // The saved selection is clamped into range, so after a deletion the focus lands on the
        // last playlist. The isNotEmpty check avoids coercing into an empty range, which would
        // throw.
        if (requesters.isNotEmpty()) focusPlaylistItem(state, selected.intValue.coerceIn(requesters.indices), requesters)
    }
    // Shown only after loading, so the empty message does not flash while playlists load.
    if (loaded && playlists.isEmpty()) {
        Text("Плейлистов пока нет. Добавьте ссылку M3U или файл с устройства.", color = tvMuted, fontSize = 17.sp)
    }
    LazyColumn(state = state, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are keyed by playlist id, so rows keep their identity when the list changes.
        items(playlists.size, key = { playlists[it].id }) { index ->
            val p = playlists[index]
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TvTile(
                    modifier = Modifier.weight(1f).focusRequester(requesters[index])
                        .onFocusChanged { if (it.isFocused) selected.intValue = index },
                    onClick = { selected.intValue = index; onOpen(p) },
                ) {
                    Text(p.name, color = Color.White, fontSize = 19.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The lock is re-read when revision changes, so the lock mark follows toggles
                    // from the menu.
                    val locked = remember(revision, p.id) { library.folderLocked(p.id) }
                    Text(
                        "${channelCountLabel(p.channelCount)} · групп: ${p.groupCount}${if (locked) " · заблокирован" else ""}",
                        color = tvMuted, fontSize = 14.sp,
                    )
                }
                TvActionButton("Меню") { onMenu(p) }
            }
        }
    }
}

/** Grid of categories or channels with the move mode: arrows move the tile, OK saves, Back cancels. */
@Composable
private fun <T> MovableGrid(
    items: List<T>,
    key: (T) -> String,
    moveScope: String,
    minWidth: Float,
    minHeight: Float,
    selected: MutableIntState,
    movingScope: MutableState<String?>,
    movingIndex: MutableState<Int?>,
    movingIds: MutableState<List<String>?>,
    onFinish: () -> Unit,
    onOpen: (T) -> Unit,
    onMenu: (T) -> Unit,
    accent: @Composable (T) -> Color? = { null },
    tile: @Composable ColumnScope.(T) -> Unit,
) {
    // Only the grid whose moveScope equals the shared movingScope enters move mode; the other
    // level stays normal.
    val moving = movingScope.value == moveScope
    val byKey = remember(items) { items.associateBy(key) }
    // During a move, tiles are drawn in the working order from movingIds, mapped back to items.
    // Keys with no matching item are dropped.
    val shown = if (moving) movingIds.value.orEmpty().mapNotNull { byKey[it] } else items
    val onMove = remember(movingIds, movingIndex) { MoveHandler(movingIds, movingIndex) }
    val onCancel = remember(movingScope) { CancelMoveHandler(movingScope, movingIndex, movingIds) }
    val state = rememberLazyGridState()
    val focus = remember { FocusRequester() }
    val fontScale = LocalDensity.current.fontScale
    // Focus is restored only outside move mode. It scrolls to the clamped selection, waits one
    // frame so that tile is composed and has the focus requester attached, then requests focus.
    LaunchedEffect(moveScope, items.size, moving) {
        // coerceIn over an empty range throws, so the empty case returns first.
        if (shown.isEmpty() || moving) return@LaunchedEffect
        val target = selected.intValue.coerceIn(shown.indices)
        state.scrollToItem(target)
        withFrameNanos { }
        // requestFocus fails if no composed tile holds the requester, so its failure is caught.
        runCatching { focus.requestFocus() }
    }
    // This return comes after the effect, so the effect still exists while the list is empty.
    if (items.isEmpty()) {
        Text("Здесь пока пусто", color = tvMuted, fontSize = 17.sp)
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Touch layouts lower the minimum tile width to 60 percent, for example 250 becomes 150,
        // which allows more columns.
        val columns = recommendedGridColumns(maxWidth.value, if (touchUi()) minWidth * 0.6f else minWidth, fontScale)
        val metrics = adaptiveGridMetrics(maxWidth.value, maxHeight.value, minWidth, minHeight, fontScale, shown.size, columns)
        LazyVerticalGrid(
            columns = GridCells.Fixed(metrics.columns),
            state = state,
            horizontalArrangement = Arrangement.spacedBy(metrics.gap.dp),
            verticalArrangement = Arrangement.spacedBy(metrics.gap.dp),
        ) {
            items(shown.size, key = { key(shown[it]) }) { index ->
                val item = shown[index]
                val color = accent(item)
                TvTile(
                    modifier = Modifier.height(metrics.tileHeight.dp)
                        .then(if (index == selected.intValue.coerceIn(shown.indices)) Modifier.focusRequester(focus) else Modifier)
                        .onFocusChanged { if (it.isFocused && !moving) selected.intValue = index }
                        .onPreviewKeyEvent { event ->
                            val code = event.nativeKeyEvent.keyCode
                            val down = event.type == KeyEventType.KeyDown
                            when {
                                // Android's D-pad keycodes UP, DOWN, LEFT and RIGHT are
                                // consecutive, so one range covers all four. The tile moves on
                                // key-down only, and both key-down and key-up are consumed.
                                moving && code in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                    // Falls back to this tile's index if no moving index is set
                                    // yet.
                                    val from = movingIndex.value ?: index
                                    if (down) onMove(from, gridMoveTarget(from, shown.size, metrics.columns, code))
                                    true
                                }
                                // Finishing on key-up while also consuming key-down keeps the
                                // tile's onClick from firing too.
                                moving && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) -> { if (!down) onFinish(); true }
                                moving && code == KeyEvent.KEYCODE_BACK -> { if (!down) onCancel(); true }
                                // Menu or Info opens this item's menu outside move mode; during a
                                // move these keys fall through.
                                !moving && (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_INFO) -> { if (!down) onMenu(item); true }
                                else -> false
                            }
                        },
                    onClick = { if (moving) onFinish() else { selected.intValue = index; onOpen(item) } },
                    selected = moving && index == movingIndex.value,
                    bordered = color != null,
                    accent = color,
                ) { tile(item) }
            }
        }
    }
}

@Composable
private fun ColumnScope.ChannelTileBody(entry: ChannelEntry, library: ChannelLibrary, revision: Int) {
    val context = LocalContext.current
    val epgRevision by EpgHub.revision.collectAsState()
    // Starts with the entry's own logo and reloads when the entry or the EPG revision changes.
    val epg by produceState(EpgView(logo = entry.channel.logo), entry, epgRevision) { loadEpg(context, entry) }
    // Favourite and lock marks are re-read when the library revision changes.
    val favorite = remember(entry, revision) { library.favorite(entry) }
    val locked = remember(entry, revision) { library.locked(entry) }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        ChannelArtwork(epg.logo, entry.channel.name, Modifier.size(52.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            if (touchUi()) MobileChannelTitle(entry.channel.name, Modifier.fillMaxWidth())
            else Text(entry.channel.name, color = Color.White, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            epg.current?.let { now ->
                Text("${epgClock(now.startTime)} ${now.title}", color = Color(0xFFDCE3EC), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Box(Modifier.fillMaxWidth().height(3.dp).background(Color(0x33FFFFFF))) {
                    // The fill width is the programme's progress fraction over the full-width
                    // track.
                    Box(Modifier.fillMaxWidth(now.progress()).height(3.dp).background(epgProgressColor()))
                }
            }
            epg.next?.let { next ->
                Text("${epgClock(next.startTime)} ${next.title}", color = tvMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (favorite) TvIcon(TvSymbol.HEART, Color(0xFFFF91AD), Modifier.size(16.dp))
            if (locked) TvIcon(TvSymbol.LOCK, focusYellow, Modifier.size(16.dp))
            // The badge depends only on the channel's own declared archive.
            if (hasDeclaredArchive(entry.channel)) ArchiveBadge(Modifier)
        }
    }
}

/** The "Техно" scheme colours a group by its channels' logos (GroupVisualStyles); "Строгий" keeps plain tiles. */
@Composable
private fun categoryAccent(category: Category, channels: List<ChannelEntry>): Color? {
    val context = LocalContext.current
    val scheme by CategoryAppearance.state(context).collectAsState()
    // A null colour makes the tile unbordered, because the grid sets bordered from color != null.
    if (scheme == CategoryColorScheme.STRICT) return null
    // Categories with a NUL-prefixed id always use their fixed colour and skip logo analysis.
    if (category.id.startsWith('\u0000')) return category.color
    // The default style has no samples, so the fixed colour shows until the analysis finishes.
    val style by produceState(GroupVisualStyle(), category.id, channels) { value = GroupVisualStyles.analyse(context, channels) }
    // When samples exist, the hue comes from the logos with fixed saturation 0.5 and value 0.85.
    // Otherwise the category's own colour is used.
    return if (style.samples > 0) Color.hsv(style.hue, 0.5f, 0.85f) else category.color
}
