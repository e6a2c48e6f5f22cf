/*
 * Plays live and catch-up TV over an ExoPlayer-based engine and wraps it in a Compose screen with
 * remote, touch and voice control. The screen's state lives in remembered values inside
 * `IptvPlayerScreen` and is handed to top-level helpers that change it: `switch` changes channel,
 * `execute` runs a panel item by its index, and `show` and `restoreFocus` handle the panel and
 * focus. Keyed effects restart playback when the channel, archive or lock changes, reconnect after
 * errors, watch for stalls every second, expire the panel and collect typed channel numbers. The
 * engine is rebuilt when the decoder choice or speech test changes, and its listener and speech
 * session are keyed on it.
 */
package tv.aldaria.foundation.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.view.KeyEvent as NativeKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.aldaria.foundation.iptv.EpgProgram

private val Singletons = `ComposableSingletons$IptvTilesAndPlayerKt`

/**
 * Live TV player over [IptvPlaybackEngine]: plays channels[index], zaps through [channels], shows the
 * panel, the guide with catch-up, track dialogs and the speech subtitles. [initialArchive] with
 * [initialProgram] starts in a past programme's archive.
 */
@Composable
fun IptvPlayerScreen(
    channels: List<ChannelEntry>,
    initialIndex: Int,
    onBack: () -> Unit,
    initialArchive: String? = null,
    initialProgram: EpgProgram? = null,
    onSearch: () -> Unit = {},
    onChannelChanged: (Int) -> Unit = {},
) {
    // With nothing to play, the screen leaves through `onBack` and draws nothing; everything below
    // relies on the list being non-empty for `channels[index]`.
    if (channels.isEmpty()) { LaunchedEffect(Unit) { onBack() }; return }
    val context = LocalContext.current
    val touch = touchUi()
    val mobileActivity = remember(touch) { if (touch) context.findActivity() else null }
    val library = remember { ChannelLibrary(context) }
    val libraryRevision by LibraryRevision.value.collectAsState()
    // The start index is clamped to the list, so an index of 12 with 5 channels starts at the last
    // one.
    val index = remember { mutableIntStateOf(initialIndex.coerceIn(0, channels.lastIndex)) }
    // The list can shrink between compositions while the remembered index stays; an index beyond
    // the end falls back to the first channel.
    if (index.intValue > channels.lastIndex) index.intValue = 0
    val entry = channels[index.intValue]
    val panel = remember { mutableStateOf(PanelState()) }
    val confirmPressed = remember { mutableStateOf(false) }
    val conflict = remember { mutableStateOf<Pair<ChannelEntry, ChannelEntry>?>(null) }
    // A plain set, not Compose state: every change to it is paired with a bump of
    // `authorizedRevision`, which is what makes `locked` recompute.
    val granted = remember { mutableSetOf<String>() }
    val authorizedRevision = remember { mutableIntStateOf(0) }
    val pinAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val unlock = remember { mutableStateOf<ChannelEntry?>(null) }
    val audioDialog = remember { mutableStateOf(false) }
    val guideDialog = remember { mutableStateOf(false) }
    val infoDialog = remember { mutableStateOf(false) }
    val qualityDialog = remember { mutableStateOf(false) }
    val translationDialog = remember { mutableStateOf(false) }
    val mobileSettings = remember { mutableStateOf(false) }
    val archive = remember { mutableStateOf(initialArchive) }
    val archiveProgram = remember { mutableStateOf(initialProgram) }
    val archiveOffset = remember { mutableLongStateOf(0L) }
    val archiveError = remember { mutableStateOf<String?>(null) }
    val translationEnabled = remember { mutableStateOf(false) }
    val speechBuffered = remember { mutableStateOf(true) }
    val status = remember { mutableStateOf("") }
    val caption = remember { mutableStateOf("") }
    val failure = remember { mutableStateOf<PlaybackException?>(null) }
    val softwareFallback = remember { mutableStateOf(false) }
    // The time of the last zap; the stall watchdog counts buffering and stillness only from this
    // moment on.
    val lastSwitchAt = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val tracksRevision = remember { mutableIntStateOf(0) }
    val digits = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val searchShortcut = remember { SearchShortcut() }
    // Subtitles are offered only on live playback and only for a group that
    // `translationCategoryEligible` accepts.
    val translationAvailable = archive.value == null && translationCategoryEligible(entry.channel.group)
    // Moves relative to the current channel; a typed number is turned into a delta before it gets
    // here.
    val zap: (Int) -> Unit = { delta ->
        switch(channels, onChannelChanged, lastSwitchAt, softwareFallback, archive, archiveProgram, archiveOffset, panel, unlock, index, context, touch, delta)
    }

    LaunchedEffect(Unit) { EpgHub.start(context) }
    // A speech test lives as long as translation stays on for a channel that offers it; the buffered mode
    // feeds it from its own lead player, the direct test from the visible one.
    val test = remember(translationEnabled.value, speechBuffered.value, entry.key, translationAvailable) {
        // There is no test while translation is off or not offered, and any change of the keys
        // builds a fresh one.
        if (!translationEnabled.value || !translationAvailable) null
        else LocalSpeechTest(context, LocalSpeechSettings.language(context), { text, line -> status.value = text; caption.value = line }) { report ->
            status.value = report.lineSequence().firstOrNull().orEmpty()
            // On failure the first line of the report becomes the status and translation turns
            // off, which drops the test and rebuilds the engine.
            translationEnabled.value = false
        }
    }
    // In direct mode the engine gets the test itself; in buffered mode it gets null and the
    // session below drives the test instead.
    val engine = remember(softwareFallback.value, test) {
        IptvPlaybackEngine(context, softwareFallback.value, test?.takeIf { !speechBuffered.value })
    }
    // Keyed only on the engine, yet it tracks the mode: switching `speechBuffered` changes `test`,
    // which rebuilds the engine and so this session.
    val session = remember(engine) {
        test?.takeIf { speechBuffered.value }?.let { BufferedSpeechSession(context, entry.channel, it, engine) { text -> status.value = text } }
    }
    // The listener receives the revision counter, the failure state and the fallback flag, so
    // playback errors and track changes reach the effects below.
    val listener = remember(engine) {
        PlayerErrorListener(tracksRevision, engine, session, test, context, archive, softwareFallback, status, failure)
    }
    DisposableEffect(engine) {
        // The listener is attached to each new engine, and the returned `PlaybackReleaseEffect`
        // handles disposal when the engine is replaced or the screen leaves.
        engine.player.addListener(listener)
        PlaybackReleaseEffect(engine.player, listener, engine)
    }
    DisposableEffect(session, test) {
        // The test starts once its session exists; `SpeechSessionDisposable` receives both for
        // disposal.
        test?.start()
        SpeechSessionDisposable(session, test)
    }
    // Only on touch devices is there an activity here. It forces sensor landscape and keeps the
    // old orientation and brightness for `OrientationBrightnessRestore`; on a TV every step is a
    // null-safe no-op.
    DisposableEffect(mobileActivity) {
        val window = mobileActivity?.window
        val oldOrientation = mobileActivity?.requestedOrientation
        mobileActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        OrientationBrightnessRestore(oldOrientation, mobileActivity, window?.attributes?.screenBrightness)
    }

    val locked = remember(entry.key, libraryRevision, authorizedRevision.intValue) {
        // A channel is locked only while parental control is on, the library marks it locked and
        // its lock key has not been granted during this screen's life.
        library.enabled() && library.locked(entry) && entry.lockKey !in granted
    }
    // Restarts on a new engine, channel, archive URL or lock state, and clears the last error,
    // status and caption before anything plays.
    LaunchedEffect(engine, entry.key, archive.value, locked) {
        failure.value = null
        status.value = ""
        caption.value = ""
        if (locked) {
            engine.stop()
            status.value = "Канал заблокирован"
            // Setting `unlock` opens the PIN dialog at the end of the screen; playback resumes
            // when the grant flips `locked`.
            unlock.value = entry
            return@LaunchedEffect
        }
        val url = archive.value
        when {
            // The archive plays as a copy of the channel with the archive URL, and the live URL is
            // passed as the second argument.
            url != null -> engine.play(entry.channel.copy(url = url), entry.channel.url)
            session != null -> {
                // A failed prepare only shows its message; caption polling still starts.
                runCatching { session.prepare() }.onFailure { status.value = it.message.orEmpty() }
                // Polls captions every 250 ms; the loop ends only when a key change or leaving the
                // screen cancels the effect.
                while (true) { caption.value = session.tick(); delay(250) }
            }
            else -> engine.play(entry.channel)
        }
    }
    // History: the channel goes to "recent" when it starts, the session length is counted when
    // it ends (channel switch, archive in or out, exit).
    DisposableEffect(entry.key, archive.value != null, locked) {
        // A new session begins on each channel, archive switch or lock change, because these are
        // the keys.
        val started = SystemClock.elapsedRealtime()
        val archived = archive.value != null
        // Only unlocked live viewing is added to recent channels.
        if (!locked && !archived) library.watched(entry)
        onDispose {
            // Whole seconds by truncation: 95 400 ms counts as 95. The translation flag is read at
            // disposal, so it reflects the state at the end of the session.
            if (!locked) recordViewing(context, entry, (SystemClock.elapsedRealtime() - started) / 1_000L, archived, translationEnabled.value && translationAvailable)
        }
    }
    // Reconnect after an error, with growing pauses; an archive that cannot be served stops here.
    val attempts = remember(entry.key, archive.value) { mutableIntStateOf(0) }
    LaunchedEffect(failure.value) {
        val error = failure.value ?: return@LaunchedEffect
        // For an archive whose error counts as permanent, a dialog shows the error name and HTTP
        // status, or a dash when there is none, and no reconnect is tried.
        if (archive.value != null && archiveFailureIsPermanent(error.errorCode, cinemaPlaybackHttpStatus(error))) {
            archiveError.value = "${error.errorCodeName} · HTTP ${cinemaPlaybackHttpStatus(error) ?: "—"}"
            return@LaunchedEffect
        }
        // Each failure in a row lengthens the next wait through `recoveryDelay`; the watchdog
        // resets the count once playback moves again.
        attempts.intValue += 1
        delay(recoveryDelay(attempts.intValue))
        // The failure is cleared before the restart so a new error changes the key and runs this
        // effect again.
        failure.value = null
        engine.restartCurrentChannel()
    }
    // A watchdog ticking once a second for the life of the engine.
    LaunchedEffect(engine) {
        var bufferingSince = 0L
        var lastPosition = -1L
        var stillSince = SystemClock.elapsedRealtime()
        while (true) {
            delay(1_000)
            val player = engine.player
            val now = SystemClock.elapsedRealtime()
            // Remembers when the current buffering spell began and forgets it as soon as the
            // player leaves buffering.
            if (player.playbackState == Player.STATE_BUFFERING) { if (bufferingSince == 0L) bufferingSince = now } else bufferingSince = 0L
            val ready = player.playbackState == Player.STATE_READY && player.playWhenReady
            // The direct subtitle test watches the visible player; the buffered one its lead player.
            if (session == null) test?.check(player.playbackState == Player.STATE_BUFFERING)
            // A moving position counts as progress and resets the stillness clock.
            if (player.currentPosition != lastPosition) {
                lastPosition = player.currentPosition
                stillSince = now
                // Healthy playback resets the reconnect attempts and clears the status, unless an
                // error is pending or a buffered session owns the status text.
                if (ready) { attempts.intValue = 0; if (failure.value == null && session == null) status.value = "" }
            }
            val since = lastSwitchAt.longValue
            // Time before the last zap is not counted: buffering that began 10 s ago, with a zap 4
            // s ago, counts as 4 s.
            val buffering = if (bufferingSince == 0L) 0L else now - maxOf(bufferingSince, since)
            // No restart while an error is being handled by the reconnect effect, while nothing is
            // loaded, or while a buffered session reports that it is waiting.
            if (failure.value == null && engine.currentChannel != null && session?.waiting != true &&
                playbackStalled(buffering, now - maxOf(stillSince, since), ready)
            ) {
                status.value = "Переподключение…"
                engine.restartCurrentChannel()
                // Both clocks restart so the reconnected stream gets a full window before it can
                // be judged stalled again.
                bufferingSince = 0L
                stillSince = now
            }
        }
    }
    // Each new panel state restarts the wait, so any interaction extends the time the panel stays
    // visible.
    LaunchedEffect(panel.value) {
        val value = panel.value
        if (value.mode == PanelMode.HIDDEN) return@LaunchedEffect
        // An expiry already in the past waits zero rather than a negative time.
        delay((value.expiresAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        panel.value = panel.value.expire(SystemClock.elapsedRealtime())
    }
    // Channel number typed on the remote: digits collect for 1.5 s, then the queue position opens.
    LaunchedEffect(digits.value) {
        if (digits.value.isEmpty()) return@LaunchedEffect
        // Each new digit restarts the 1.5 s wait, because the digits are the key.
        delay(1_500)
        // Numbers are 1-based: typing "12" targets index 11. The effect then zaps by the
        // difference, and a number outside the list or equal to the current channel does nothing.
        val target = digits.value.toIntOrNull()?.minus(1)
        digits.value = ""
        if (target != null && target in channels.indices && target != index.intValue) zap(target - index.intValue)
    }
    // The box needs focus to receive remote keys; `requestFocus` throws if the requester is not
    // attached, hence the `runCatching`.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    BackHandler {
        when {
            // Back first closes a manual panel to its automatic state and keeps the highlighted
            // item.
            panel.value.mode == PanelMode.MANUAL -> panel.value = PanelState(selected = panel.value.selected)
            // In the archive, Back runs item 9, which returns to live.
            archive.value != null -> execute(library, entry, engine, engine.player, translationAvailable, mobileActivity, panel, touch, conflict, granted, authorizedRevision, pinAction, audioDialog, guideDialog, infoDialog, archive, translationEnabled, translationDialog, context, archiveProgram, archiveOffset, status, qualityDialog, mobileSettings, 9)
            else -> onBack()
        }
    }
    // Handles keys before the box's own handler; keys it leaves unconsumed fall through to
    // `onKeyEvent` below.
    val keys = PlayerKeyHandler(
        searchShortcut, onSearch, translationAvailable, confirmPressed, panel, library, entry, engine, engine.player,
        mobileActivity, touch, conflict, granted, authorizedRevision, pinAction, audioDialog, guideDialog, infoDialog,
        archive, translationEnabled, translationDialog, context, archiveProgram, archiveOffset, status, qualityDialog,
        mobileSettings, channels, onChannelChanged, lastSwitchAt, softwareFallback, unlock, index,
    )
    // Runs a panel item by index against the current channel and engine; it is shared by the
    // panel, voice commands and the archive error dialog.
    val run: (Int) -> Unit = { item ->
        execute(library, entry, engine, engine.player, translationAvailable, mobileActivity, panel, touch, conflict, granted, authorizedRevision, pinAction, audioDialog, guideDialog, infoDialog, archive, translationEnabled, translationDialog, context, archiveProgram, archiveOffset, status, qualityDialog, mobileSettings, item)
    }
    // Phone and voice commands run through the player's own actions.
    YulaPlaybackReceiver { command ->
        yulaPlayerCommand(engine.player, command) ?: when (command.kind) {
            "NEXT" -> { zap(1); "Следующий канал" }
            "PREVIOUS" -> { zap(-1); "Предыдущий канал" }
            "EPG", "ARCHIVE" -> { run(4); "Программа передач" }
            "LIVE" -> { run(9); "Прямой эфир" }
            "FAVORITE_ADD", "FAVORITE_REMOVE" -> { if (library.favorite(entry) != (command.kind == "FAVORITE_ADD")) run(0); "Избранное изменено" }
            "GLOBAL_ADD", "GLOBAL_REMOVE" -> { if (library.globalFavorite(entry) != (command.kind == "GLOBAL_ADD")) run(1); "Глобальное избранное изменено" }
            "QUALITY" -> { qualityDialog.value = true; "Качество видео" }
            "AUDIO" -> { run(3); "Звуковая дорожка" }
            else -> "Команда недоступна в плеере ТВ"
        }
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focus)
            .onPreviewKeyEvent(keys)
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only key-down events get here; channel keys zap by one.
                when (val code = event.nativeKeyEvent.keyCode) {
                    NativeKeyEvent.KEYCODE_CHANNEL_UP -> { zap(1); true }
                    NativeKeyEvent.KEYCODE_CHANNEL_DOWN -> { zap(-1); true }
                    in NativeKeyEvent.KEYCODE_1..NativeKeyEvent.KEYCODE_9 -> {
                        // Keys 1 to 9 add their digit and only the last four are kept, so "1234"
                        // plus 5 becomes "2345". The 0 key is outside the range and is not
                        // collected.
                        digits.value = (digits.value + (code - NativeKeyEvent.KEYCODE_0)).takeLast(4); true
                    }
                    else -> false
                }
            }
            .focusable()
            .pointerInput(touch) {
                // `mobileEdgeZone` maps the tap's x position across the width to a zone. Zone 0
                // toggles the panel; any other zone zaps by the zone's value on touch devices and
                // only shows the panel elsewhere.
                detectTapGestures { offset ->
                    when (val zone = mobileEdgeZone(offset.x, size.width.toFloat())) {
                        0 -> if (panel.value.mode == PanelMode.HIDDEN) show(touch, panel, true) else panel.value = PanelState(selected = panel.value.selected)
                        else -> if (touch) zap(zone) else show(touch, panel, true)
                    }
                }
            },
    ) {
        // The view has no controller of its own; `update` reattaches it whenever a rebuilt engine
        // brings a new player.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS) } },
            update = { it.player = engine.player },
            modifier = Modifier.fillMaxSize(),
        )
        // The caption sits above the bottom panel area, 140 dp up.
        if (caption.value.isNotBlank()) {
            Text(
                caption.value, color = Color.White, fontSize = 22.sp,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 140.dp)
                    .background(Color(0xAA000000), RoundedCornerShape(6.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        // Shows the channel number being typed until the timeout takes it.
        if (digits.value.isNotEmpty()) {
            Text(digits.value, color = Color.White, fontSize = 42.sp, modifier = Modifier.align(Alignment.TopStart).padding(32.dp))
        }
        PlayerClock()
        // The panel also shows while hidden if there is a status to report, such as a reconnect or
        // a lock.
        if (panel.value.mode != PanelMode.HIDDEN || status.value.isNotBlank()) {
            PlayerPanel(
                entry, index.intValue, panel.value, status.value, archive.value != null, translationAvailable,
                engine.player, library, libraryRevision, Modifier.align(Alignment.BottomCenter), run,
            )
        }
    }

    // Closing any dialog returns the focus to the player and shows the panel again, so remote keys
    // keep working.
    val closeDialog: (MutableState<Boolean>) -> Unit = { it.value = false; restoreFocus(touch, panel, scope, focus) }
    if (guideDialog.value) {
        // Choosing a past programme resets the archive offset and sets the URL, which restarts
        // playback in the archive.
        GuideDialog(entry, onArchive = { url, program ->
            archiveProgram.value = program
            archiveOffset.longValue = 0L
            archive.value = url
            closeDialog(guideDialog)
        }) { closeDialog(guideDialog) }
    }
    if (audioDialog.value) {
        // The track list is read again whenever the revision passed to the listener changes.
        val tracks = remember(tracksRevision.intValue, engine) { engine.getAudioTracks() }
        val trackRow = IndexedTrackItem(tracks, engine, translationEnabled, touch, scope, audioDialog, panel, focus)
        AlertDialog(
            onDismissRequest = { closeDialog(audioDialog) },
            confirmButton = { TextButton(onClick = { engine.clearAudioTrackSelection(); closeDialog(audioDialog) }, content = Singletons.automaticTrackLabel) },
            dismissButton = { TextButton(onClick = { closeDialog(audioDialog) }, content = Singletons.closeAudioLabel) },
            title = { Text("Звуковая дорожка") },
            text = {
                if (tracks.isEmpty()) Text("Звуковые дорожки ещё не найдены", color = tvMuted)
                LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(
                        count = tracks.size,
                        key = IndexedTrackKey({ _, track -> "${track.group.id}:${track.trackIndex}" }, tracks),
                        contentType = IndexedTrackContentType(tracks),
                    ) { i -> trackRow(this, i) }
                }
            },
        )
    }
    // Quality and information dialogs read the same revision counter, so they follow track
    // changes.
    if (qualityDialog.value) QualityDialog(engine.player, tracksRevision.intValue) { closeDialog(qualityDialog) }
    if (infoDialog.value) {
        AlertDialog(
            onDismissRequest = { closeDialog(infoDialog) },
            confirmButton = { TextButton(onClick = { closeDialog(infoDialog) }, content = Singletons.closeInfoLabel) },
            dismissButton = { TvActionButton("Качество видео", onClick = { infoDialog.value = false; qualityDialog.value = true }) },
            title = Singletons.streamInfoTitle,
            text = {
                val text = remember(tracksRevision.intValue, engine) { engine.getDiagnosticText() }
                Text(text, fontSize = 13.sp, modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()))
            },
        )
    }
    if (translationDialog.value) {
        AlertDialog(
            onDismissRequest = { closeDialog(translationDialog) },
            confirmButton = { TvActionButton("Закрыть", onClick = { closeDialog(translationDialog) }) },
            text = {
                Column {
                    // Russian subtitles use the buffered mode and the test item uses the direct
                    // mode; either choice turns translation on, which rebuilds the test and
                    // engine.
                    DropdownMenuItem(text = Singletons.russianSubtitlesLabel, onClick = {
                        speechBuffered.value = true; translationEnabled.value = true; closeDialog(translationDialog)
                    })
                    DropdownMenuItem(text = Singletons.subtitleTestLabel, onClick = {
                        speechBuffered.value = false; translationEnabled.value = true; closeDialog(translationDialog)
                    })
                    // The off item appears only while translation is on.
                    if (translationEnabled.value) DropdownMenuItem(text = { Text("Выключить субтитры") }, onClick = {
                        translationEnabled.value = false; closeDialog(translationDialog)
                    })
                }
            },
        )
    }
    if (mobileSettings.value) {
        AlertDialog(
            onDismissRequest = { closeDialog(mobileSettings) },
            confirmButton = { TvActionButton("Закрыть", onClick = { closeDialog(mobileSettings) }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    TvActionButton("Звуковая дорожка", Modifier.fillMaxWidth(), onClick = { mobileSettings.value = false; audioDialog.value = true })
                    TvActionButton("Качество видео", Modifier.fillMaxWidth(), onClick = { mobileSettings.value = false; qualityDialog.value = true })
                    TvActionButton("Информация о потоке", Modifier.fillMaxWidth(), onClick = { mobileSettings.value = false; infoDialog.value = true })
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Brightness changes in steps of a tenth; on a TV there is no activity and
                        // the buttons do nothing.
                        TvActionButton("Темнее", Modifier.weight(1f), onClick = { mobileActivity?.changeBrightness(-0.1f) })
                        TvActionButton("Ярче", Modifier.weight(1f), onClick = { mobileActivity?.changeBrightness(0.1f) })
                    }
                }
            },
        )
    }
    // The archive error dialog offers only a return to live, through item 9.
    archiveError.value?.let { message ->
        AlertDialog(
            onDismissRequest = { archiveError.value = null },
            confirmButton = { TvActionButton("Прямой эфир", onClick = { archiveError.value = null; run(9) }) },
            title = Singletons.archiveFailedTitle,
            text = { Text(message) },
        )
    }
    // The conflict holds the channel already in global favourites and the candidate; "replace"
    // adds the candidate.
    conflict.value?.let { (existing, candidate) ->
        AlertDialog(
            onDismissRequest = { conflict.value = null },
            confirmButton = { TvActionButton("Заменить", onClick = { library.addGlobal(candidate); conflict.value = null }) },
            dismissButton = { TvActionButton("Отмена", onClick = { conflict.value = null }) },
            title = { Text("Канал уже в глобальном избранном") },
            text = { Text("${existing.channel.name} · ${existing.playlistName}\nЗаменить на ${candidate.channel.name} · ${candidate.playlistName}?") },
        )
    }
    pinAction.value?.let { action ->
        PinDialog(library, !library.hasPin(), "PIN", onDismiss = { pinAction.value = null }) {
            pinAction.value = null
            action()
        }
    }
    unlock.value?.let { target ->
        if (pinAction.value == null) PinDialog(library, false, "PIN", onDismiss = { unlock.value = null }) {
            granted += target.lockKey
            // The grant plus the revision bump makes `locked` false, and the playback effect then
            // starts the channel.
            authorizedRevision.intValue += 1
            unlock.value = null
        }
    }
}

/** Bottom panel: channel, current programme, status and the item row selected by [PanelState]. */
@Composable
private fun PlayerPanel(
    entry: ChannelEntry,
    index: Int,
    panel: PanelState,
    status: String,
    archived: Boolean,
    translationAvailable: Boolean,
    player: ExoPlayer,
    library: ChannelLibrary,
    libraryRevision: Int,
    modifier: Modifier,
    run: (Int) -> Unit,
) {
    // Draws the channel line, the current programme, the status and, unless hidden, the row of
    // item tiles.
    val context = LocalContext.current
    val epgRevision by EpgHub.revision.collectAsState()
    // The guide view reloads on a channel change or whenever `EpgHub` reports a new revision.
    val epg by produceState(EpgView(), entry.key, epgRevision) { value = EpgHub.tileView(context, entry) }
    val items = remember(entry.key, libraryRevision, archived, translationAvailable, player.playWhenReady) {
        // The order here is the index contract with `execute`: 0 favourite, 1 global, 2 lock, 3
        // audio, 4 guide, 5 info, then 6-9 archive controls or 6 subtitles.
        buildList {
            add(TvSymbol.HEART to if (library.favorite(entry)) "В избранном" else "Избранное")
            add(TvSymbol.DOUBLE_HEART to if (library.globalFavorite(entry)) "В глобальном" else "Глобальное")
            add(TvSymbol.LOCK to if (library.channelLocked(entry)) "Снять замок" else "Замок")
            add(TvSymbol.AUDIO to "Звук")
            add(TvSymbol.EPG to "Программа")
            add(TvSymbol.INFO to "Информация")
            if (archived) {
                add(TvSymbol.REWIND to "−1 мин")
                // The icon shows the play state and the label stays the same.
                add((if (player.playWhenReady) TvSymbol.PAUSE else TvSymbol.PLAY) to "Пауза")
                add(TvSymbol.FORWARD to "+1 мин")
                add(TvSymbol.LIVE to "Эфир")
            } else if (translationAvailable) add(TvSymbol.AUDIO to "Русские субтитры")
        }
    }
    Column(
        modifier.fillMaxWidth().background(Color(0xCC080D17)).padding(horizontal = 28.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the channel's 1-based position in the queue.
            Text("${index + 1}", color = focusYellow, fontSize = 22.sp)
            Text("  " + entry.channel.name, color = Color.White, fontSize = 22.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (archived) Text("  · архив", color = focusYellow, fontSize = 16.sp)
        }
        epg.current?.let { Text("${epgProgrammeStamp(it)}  ${it.title}", color = tvMuted, fontSize = 15.sp, maxLines = 1) }
        if (status.isNotBlank()) Text(status, color = Color.White, fontSize = 15.sp, maxLines = 2)
        if (panel.mode != PanelMode.HIDDEN) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items.forEachIndexed { i, (symbol, label) ->
                    val selected = panel.mode == PanelMode.MANUAL && panel.selected == i
                    Column(
                        Modifier.width(96.dp)
                            .background(if (selected) focusYellow.copy(alpha = 0.3f) else Color(0x33FFFFFF), RoundedCornerShape(10.dp))
                            .clickable { run(i) }.padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        TvIcon(symbol, if (selected) focusYellow else Color.White, Modifier.size(26.dp))
                        Text(label, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/** The channel's guide by day; OK on a past programme with an archive plays it. */
@Composable
private fun GuideDialog(entry: ChannelEntry, onArchive: (String, EpgProgram) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The guide reaches back at least 1 and at most 30 days: 0 catch-up days gives 1 and 45 gives
    // 30.
    val back = entry.channel.catchupDays.coerceIn(1, 30)
    val days = remember(entry.key) {
        // Today's midnight is the base. The list runs from `back` days ago to two days ahead, so
        // `back = 7` gives 10 days with today at index 7.
        val start = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        (-back..2).map { offset -> (start.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, offset) }.timeInMillis }
    }
    // Opens on today, which is always at index `back`.
    val day = remember(entry.key) { mutableIntStateOf(back) }
    val revision = EpgHub.revision.collectAsState()
    val reminderProgram = remember { mutableStateOf<EpgProgram?>(null) }
    val detail = remember { mutableStateOf<EpgProgram?>(null) }
    val schedule by produceState(emptyList<EpgProgram>(), entry.key, day.intValue, revision.value) {
        // Loads the day on the IO dispatcher; the day ends at the next day's midnight, or 24 hours
        // later for the last day.
        value = withContext(Dispatchers.IO) { guideSchedule(context, entry, days, days.getOrElse(day.intValue + 1) { days[day.intValue] + 86_400_000L }, day) }
    }
    // One read of the schedule for the items and their content alike.
    val programs = schedule
    val reminded = remember(programs, reminderProgram.value) {
        // Collects the start times of this channel's visible reminders; closing the reminder
        // dialog changes the key and refreshes them.
        EpgReminders.visible(context).filter { it.channel.key == entry.key }.map { it.program.startTime }.toSet()
    }
    val dayFormat = remember { SimpleDateFormat("EE d MMM", Locale.getDefault()) }
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val content = GuideItemContent(programs, entry, onArchive, revision, context, reminderProgram, detail, timeFormat, reminded)
    val list = rememberLazyListState()
    // Scrolls to the programme airing now when the day holds one.
    LaunchedEffect(programs) { programs.indexOfFirst { it.isLive() }.takeIf { it >= 0 }?.let { list.scrollToItem(it) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TvActionButton("Закрыть", onClick = onDismiss) },
        title = { Text(entry.channel.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(days.size) { i ->
                        TvActionButton(if (i == back) "Сегодня" else dayFormat.format(Date(days[i])), selected = i == day.intValue, onClick = { day.intValue = i })
                    }
                }
                // The list is still drawn when empty; it just has no rows.
                if (programs.isEmpty()) Text("Нет программы на этот день", color = tvMuted)
                LazyColumn(Modifier.heightIn(max = 420.dp), state = list, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    itemsIndexed(programs, key = GuideItemKey, contentType = GuideItemContentType) { i, _ -> content(this, i) }
                }
            }
        },
    )
    detail.value?.let { program ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { TvActionButton("Закрыть", onClick = { detail.value = null }) },
            title = { Text(program.title) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(epgProgrammeStamp(program), color = tvMuted)
                    if (program.description.isNotBlank()) Text(program.description)
                    // For a past programme, `EpgHub.archiveReason` explains whether it can be
                    // watched from the archive.
                    if (program.isPast()) Text(EpgHub.archiveReason(context, entry, program), color = tvMuted, fontSize = 13.sp)
                }
            },
        )
    }
    reminderProgram.value?.let { program -> GuideReminderDialog(entry, program) { reminderProgram.value = null } }
}

/** Reminder for a coming programme: at its start or some minutes before. */
@Composable
private fun GuideReminderDialog(entry: ChannelEntry, program: EpgProgram, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The chosen lead time in minutes, shared with the row content and the conflict dialog.
    val advance = remember { mutableIntStateOf(0) }
    val conflict = remember { mutableStateOf<EpgReminder?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The lead times offered; 0 reminds at the programme's start.
    val minutes = remember { listOf(0, 5, 10, 15, 30) }
    val advanceRow = ReminderItemContent(minutes, program, context, entry, onDismiss, advance, conflict, error)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TvActionButton("Отмена", onClick = onDismiss) },
        title = { Text(program.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${entry.channel.name} · ${epgProgrammeStamp(program)}", color = tvMuted)
                error.value?.let { Text(it, color = actionRed) }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) { items(minutes.size) { i -> advanceRow(this, i) } }
            }
        },
    )
    // Opens when `conflict` is set and receives the chosen advance and error state from this
    // dialog.
    ReminderConflictDialog(conflict, entry, program, advance, error, onDismiss)
}

/** Video tracks tallest first; a choice fixes the track, "Автоматически" leaves it to the player. */
@Composable
private fun QualityDialog(player: ExoPlayer, tracksRevision: Int, onDismiss: () -> Unit) {
    // A snapshot of the video track groups, refreshed only when the revision counter changes.
    val groups = remember(tracksRevision) { player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
                onDismiss()
            }, content = Singletons.automaticQualityLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Singletons.closeQualityLabel) },
        title = Singletons.videoQualityTitle,
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                groups.forEach { group ->
                    (0 until group.length).sortedWith(TrackHeightComparator(group)).forEach { i ->
                        val format = group.getTrackFormat(i)
                        // Bitrate is shown in megabits with one decimal, so 4 500 000 becomes "4.5
                        // Мбит/с" (with the locale's decimal mark); a bitrate of zero or less is
                        // left out.
                        val rate = if (format.bitrate > 0) " · ${"%.1f".format(format.bitrate / 1_000_000f)} Мбит/с" else ""
                        TvActionButton("${format.width}×${format.height}$rate", Modifier.fillMaxWidth(), selected = group.isTrackSelected(i), onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i)).build()
                            onDismiss()
                        })
                    }
                }
            }
        },
    )
}

/** Shows the panel; on touch it always opens with its items. */
internal fun show(touch: Boolean, panel: MutableState<PanelState>, manual: Boolean) {
    // Touch devices always get the manual panel, so the items are visible to tap.
    panel.value = panel.value.show(SystemClock.elapsedRealtime(), manual || touch)
}

/** Zaps [delta] places through the queue (wrapping), back to live, with the decoder choice reset. */
internal fun switch(
    queue: List<ChannelEntry>,
    onChannelChanged: (Int) -> Unit,
    lastSwitchAt: MutableLongState,
    softwareFallback: MutableState<Boolean>,
    archive: MutableState<String?>,
    archiveProgram: MutableState<EpgProgram?>,
    archiveOffset: MutableLongState,
    panel: MutableState<PanelState>,
    unlock: MutableState<ChannelEntry?>,
    index: MutableIntState,
    context: Context,
    touch: Boolean,
    delta: Int,
) {
    // With fewer than two channels there is nothing to zap to.
    if (queue.size < 2) return
    // Wraps in both directions: with 5 channels, index 0 and delta -1 give ((−1 % 5) + 5) % 5 = 4,
    // and a large delta from a typed number wraps the same way.
    index.intValue = ((index.intValue + delta) % queue.size + queue.size) % queue.size
    lastSwitchAt.longValue = SystemClock.elapsedRealtime()
    // Each channel starts again without the software decoder fallback.
    softwareFallback.value = false
    // A zap always returns to live and drops any archive position.
    archive.value = null
    archiveProgram.value = null
    archiveOffset.longValue = 0L
    // A pending unlock is dropped; if the new channel is locked, the playback effect sets it
    // again.
    unlock.value = null
    AppDiagnostics.event("Плеер: канал ${index.intValue + 1} из ${queue.size}")
    // The new index is reported before the panel is shown.
    onChannelChanged(index.intValue)
    show(touch, panel, false)
}

/** Gives the focus back to the player after a dialog and shows the panel where it was. */
internal fun restoreFocus(touch: Boolean, panel: MutableState<PanelState>, scope: CoroutineScope, focus: FocusRequester) {
    // The panel is shown as manual, so the item row is back in view.
    show(touch, panel, true)
    scope.launch {
        // The short delay before asking for focus keeps `requestFocus` from running before the
        // dialog is gone, and `runCatching` covers a requester that is not attached.
        delay(50)
        runCatching { focus.requestFocus() }
    }
}

/** Runs panel item [selected]: 0-5 main row, 6 subtitles (live) or 6-9 archive controls. */
internal fun execute(
    library: ChannelLibrary,
    entry: ChannelEntry,
    engine: IptvPlaybackEngine,
    player: ExoPlayer,
    translationAvailable: Boolean,
    mobileActivity: Activity?,
    panel: MutableState<PanelState>,
    touch: Boolean,
    conflict: MutableState<Pair<ChannelEntry, ChannelEntry>?>,
    granted: Set<String>,
    authorizedRevision: MutableIntState,
    pinAction: MutableState<(() -> Unit)?>,
    audioDialog: MutableState<Boolean>,
    guideDialog: MutableState<Boolean>,
    infoDialog: MutableState<Boolean>,
    archive: MutableState<String?>,
    translationEnabled: MutableState<Boolean>,
    translationDialog: MutableState<Boolean>,
    context: Context,
    archiveProgram: MutableState<EpgProgram?>,
    archiveOffset: MutableLongState,
    status: MutableState<String>,
    qualityDialog: MutableState<Boolean>,
    mobileSettings: MutableState<Boolean>,
    selected: Int,
) {
    // Any item run shows the manual panel and highlights that item, whether it came from a key, a
    // tap or a voice command.
    show(touch, panel, true)
    panel.value = panel.value.copy(selected = selected)
    when (selected) {
        0 -> library.toggleFavorite(entry)
        // Adding a channel to global favourites checks for a duplicate first. When `duplicate`
        // finds one, the pair goes to the conflict dialog; otherwise the channel is added.
        1 -> if (library.globalFavorite(entry)) library.removeGlobal(entry)
            else library.duplicate(entry)?.let { conflict.value = it to entry } ?: library.addGlobal(entry)
        2 -> {
            // The revision bump makes `locked` recompute after the library changes.
            val toggle = { library.toggleLock(entry); authorizedRevision.intValue += 1 }
            // With parental control on, a lock changes only after the PIN, unless it was just given.
            if (library.enabled() && entry.lockKey !in granted) pinAction.value = toggle else toggle()
        }
        3 -> {
            // Starts a search for audio tracks in the stream and says so in the status when one
            // begins.
            if (engine.discoverMultiplexedAudio()) status.value = "Поиск звуковых дорожек…"
            // Translation is turned off before the track list opens, which rebuilds the engine
            // without the speech test.
            if (translationEnabled.value) translationEnabled.value = false
            audioDialog.value = true
        }
        4 -> guideDialog.value = true
        // On a phone the settings sheet opens; on a TV the stream information opens.
        5 -> if (mobileActivity != null) mobileSettings.value = true else infoDialog.value = true
        // Items 6 and 8 mean subtitles on live playback, or one minute back and forward in the
        // archive.
        6, 8 -> if (archive.value == null) {
            if (translationAvailable) translationDialog.value = true
        } else {
            val step = if (selected == 6) -60_000L else 60_000L
            val program = archiveProgram.value
            if (player.isCurrentMediaItemSeekable || program == null) {
                // A seekable stream, or one with no known programme, just moves one minute and
                // never before 0.
                player.seekTo((player.currentPosition + step).coerceAtLeast(0L))
            } else {
                // A catch-up stream that cannot seek restarts from a later programme start.
                val offset = (archiveOffset.longValue + player.currentPosition + step)
                    .coerceIn(0L, (program.endTime - program.startTime - 60_000L).coerceAtLeast(0L))
                // The offset is kept only if `archiveUrl` returns a URL; setting the new URL
                // restarts playback from the shifted start.
                EpgHub.archiveUrl(context, entry, program.copy(startTime = program.startTime + offset))?.let {
                    archiveOffset.longValue = offset
                    archive.value = it
                }
            }
        }
        // Pause works only in the archive.
        7 -> if (archive.value != null) player.playWhenReady = !player.playWhenReady
        // Going live clears the archive, its programme, offset and status, and the playback effect
        // switches back to the live URL.
        9 -> if (archive.value != null) {
            archive.value = null
            archiveProgram.value = null
            archiveOffset.longValue = 0L
            status.value = ""
        }
    }
}

private fun recordViewing(context: Context, entry: ChannelEntry, seconds: Long, archived: Boolean, translated: Boolean) {
    // Each finished session is recorded both in the local profile and, as a "tv" event, for the
    // active profile.
    LocalProfile.record(context, entry, seconds, archived, translated)
    // The event title is the programme airing at the end of the session; if it is missing or the
    // lookup throws, the channel name is used.
    val title = runCatching { EpgHub.view(context, entry).current?.title }.getOrNull() ?: entry.channel.name
    AiProfiles.record(context, AiProfiles.active(context), ViewingEvent("tv", entry.lockKey, title, null, seconds))
}

/**
 * Walks the chain of wrapped base contexts until it reaches an activity, and gives null if none is
 * found.
 */
private fun Context.findActivity(): Activity? =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } as Activity?

private fun Activity.changeBrightness(delta: Float) {
    val attributes = window.attributes
    // A negative brightness means the window follows the system setting, so changes start from
    // 0.5: one "brighter" step from that state gives 0.6.
    val current = attributes.screenBrightness.takeIf { it >= 0f } ?: 0.5f
    // Kept between 0.05 and 1, so "darker" never turns the screen fully black.
    attributes.screenBrightness = (current + delta).coerceIn(0.05f, 1f)
    // The attributes are assigned back so the window applies the new brightness.
    window.attributes = attributes
}
