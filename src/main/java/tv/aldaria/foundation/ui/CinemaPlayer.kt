/*
 * Plays a movie stream in a full-screen Media3 player, switching between stream variants and
 * refreshing source links when playback fails or stalls. The variant list and the active index are
 * Compose state that a keyed effect turns into a media source; its player listener and a
 * once-per-second watchdog coroutine both react to failure by rejecting the current URL and moving
 * the index. When no variant is left, refreshLinks fetches fresh links in the background and
 * replaces the list. Playback position and progress go to the store and to the onProgress callback
 * at fixed points: a timed tick, lifecycle stop and disposal.
 */
package tv.aldaria.foundation.ui

import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

@Composable
fun CinemaPlayer(
    movie: CinemaMovie,
    inputVariants: List<CinemaStream>,
    onBack: () -> Unit,
    startPosition: Long? = null,
    onProgress: ((Long, Long, Boolean) -> Unit)? = null
) {
    val touchUi = touchUi()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val store = remember { CinemaStore(context) }
    val viewerKind = remember { AiProfiles.active(context) }
    // Variants are built once per movie id and input list, using the store's height cap, and later
    // replaced wholesale by refreshLinks.
    val variants = remember(movie.id, inputVariants) { cinemaEpisodeVariants(inputVariants, movie.streams, store.cap()) }
    var streamVariants by remember(movie.id, inputVariants) { mutableStateOf(variants) }
    // With nothing playable the composable only shows a message and a back button and returns
    // before any player is created.
    if (streamVariants.isEmpty()) {
        Text("Источник не предоставил готовый видеопоток", color = Color.White)
        TvActionButton("Назад", onClick = onBack)
        return
    }
    var activeVariantIndex by remember(movie.id, inputVariants) { mutableIntStateOf(0) }
    var error by remember { mutableStateOf("") }
    var connection by remember { mutableStateOf("Подключение…") }
    var watchedSeconds by remember(movie.id) { mutableLongStateOf(0L) }
    // The resume point starts at startPosition when given, otherwise at the position the store
    // holds for this movie and its first variant.
    var resumeAt by remember(movie.id) { mutableLongStateOf(startPosition ?: store.position(movie, streamVariants.first())) }
    var watchableCap by remember(movie.id) { mutableIntStateOf(store.cap()) }
    // Incrementing this counter forces the media effect to rebuild the source even when the URL
    // and cap are unchanged.
    var playerAttempt by remember { mutableIntStateOf(0) }
    var showQuality by remember { mutableStateOf(false) }
    var controlsVisible by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    // Per-movie flag so that automatic link refresh is attempted at most once per movie; a manual
    // refresh does not set it.
    var refreshAttempted by remember(movie.id) { mutableStateOf(false) }
    // URLs that failed, stalled or showed no picture; every replacement search skips them.
    val rejectedUrls = remember(movie.id) { mutableStateListOf<String>() }
    var audioWarning by remember(movie.id) { mutableStateOf("") }
    // The player is rebuilt only when the movie id changes; passing true to setAudioAttributes
    // lets it manage audio focus.
    val player = remember(movie.id) {
        ExoPlayer.Builder(context, cinemaRenderers(context, touchUi)).build().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
            setHandleAudioBecomingNoisy(true)
            volume = 1f
        }
    }
    // A one-slot array holds the current PlayerView so callbacks can reach it without the view
    // becoming Compose state.
    val playerView = remember(player) { arrayOfNulls<PlayerView>(1) }
    var firstFrame by remember(player) { mutableStateOf(false) }
    var videoSize by remember(player) { mutableStateOf(VideoSize.UNKNOWN) }
    var tracks by remember(player) { mutableStateOf(Tracks.EMPTY) }
    val owner = context as LifecycleOwner
    val progressCallback by rememberUpdatedState(onProgress)

    // Fetches fresh links for the current stream and switches to them if playback is still on that attempt.
    fun refreshLinks(failure: Throwable? = null) {
        // A refresh already in flight makes further calls no-ops.
        if (refreshing) return
        if (movie.sourceId !in listOf("aniliberty", "animevost") && !cinemaHasPlaybackIdentity(movie)) { error = "Этот источник не поддерживает обновление ссылок. Выберите другой файл или вариант."; return }
        val failedStream = streamVariants[activeVariantIndex]
        // Identifies the failing attempt as URL plus attempt counter, so a late result can tell
        // whether playback has since moved on.
        val failedAttempt = "${failedStream.url}|$playerAttempt"
        // The position is taken only after a frame has rendered; otherwise the earlier resumeAt,
        // such as a stored position, is kept instead of being reset to zero.
        if (firstFrame) resumeAt = player.currentPosition.coerceAtLeast(0)
        refreshing = true; player.pause(); error = ""; connection = "Обновляем ссылки источников…"
        scope.launch {
            try {
                val fresh = withTimeout(35_000) { resolveFreshMovie(movie, store, failedStream) }
                // The result is dropped if playback has moved on to another stream meanwhile.
                if ("${streamVariants[activeVariantIndex].url}|$playerAttempt" != failedAttempt) return@launch
                // Fresh candidates exclude every rejected URL; those with the same translation as
                // the failed stream are preferred, ordered by device playback and the cap, and the
                // reserves follow them.
                val ready = cinemaFreshPlaybackCandidates(failedStream, fresh.streams, rejectedUrls.toSet())
                val sameTranslation = ready.filter { it.translation == failedStream.translation }
                val preferred = CinemaDevicePlayback.order(sameTranslation.ifEmpty { ready }, watchableCap)
                val reserves = CinemaDevicePlayback.order(cinemaPlaybackReserves(preferred, ready, watchableCap), watchableCap)
                if (preferred.isEmpty()) throw IllegalArgumentException("Источники не предоставили другую рабочую ссылку на выбранный фильм или серию")
                activeVariantIndex = 0; streamVariants = preferred + reserves
                // Index zero with a bumped attempt makes the media effect start the first
                // preferred stream.
                playerAttempt += 1
            } catch (e: TimeoutCancellationException) {
                // TimeoutCancellationException is a kind of CancellationException, so it is caught
                // first; ensureActive rethrows if the scope itself was cancelled, so only a real
                // timeout shows an error.
                coroutineContext.ensureActive()
                error = cinemaPlayerFailureMessage(failure ?: e); connection = ""
            } catch (e: CancellationException) { throw e } catch (e: Exception) { error = cinemaPlayerFailureMessage(failure ?: e); connection = "" } finally { refreshing = false }
        }
    }

    DisposableEffect(player) {
        onDispose {
            // The last report passes true as the final flag, then the player is released; the
            // disposal order matters because a released player cannot report its position.
            progressCallback?.invoke(player.currentPosition.coerceAtLeast(0), player.duration.coerceAtLeast(0), true)
            player.release()
        }
    }
    // Sends a progress tick once a second, but only while playing, with false as the final flag.
    LaunchedEffect(player) { while (isActive) { delay(1000); if (player.isPlaying) progressCallback?.invoke(player.currentPosition.coerceAtLeast(0), player.duration.coerceAtLeast(0), false) } }
    DisposableEffect(player, owner) {
        // When the host stops, playback pauses and the position is saved if a frame was ever
        // shown; reaching 15 watched seconds is passed to save as its flag.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) { player.pause(); if (firstFrame) store.save(movie, streamVariants[activeVariantIndex], player.currentPosition, watchedSeconds >= 15, player.duration.coerceAtLeast(0), player.playbackState == Player.STATE_ENDED) } }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Remote playback commands go to the player; a null result from yulaPlayerCommand becomes the
    // unavailable-command reply.
    YulaPlaybackReceiver { command -> yulaPlayerCommand(player, command) ?: "Команда недоступна в плеере фильма" }

    val activeStream = streamVariants[activeVariantIndex]
    // Changing any key (player, stream, attempt or cap) disposes the previous setup, saving its
    // position, and loads the stream again from resumeAt.
    DisposableEffect(player, activeStream, playerAttempt, watchableCap) {
        error = ""; audioWarning = ""; connection = "Подключение…"; firstFrame = false; videoSize = VideoSize.UNKNOWN; tracks = Tracks.EMPTY
        // The User-Agent comes from the stream headers when present, and every stream header is
        // also sent as a default request property.
        val httpFactory = DefaultHttpDataSource.Factory().setUserAgent(activeStream.headers["User-Agent"] ?: "ARTURY4/44 Android").setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(10_000).setReadTimeoutMs(15_000).setDefaultRequestProperties(activeStream.headers)
        player.trackSelectionParameters = cinemaTrackParameters(player.trackSelectionParameters, touchUi, watchableCap)
        val item = MediaItem.Builder().setUri(activeStream.url).apply {
            // A subtitle with no mime type is treated as SubRip if its path, with the query
            // removed, ends in .srt in any case, otherwise as WebVTT; for example, a.SRT?t=1 gives
            // SubRip.
            if (activeStream.subtitles.isNotEmpty()) setSubtitleConfigurations(activeStream.subtitles.map { subtitle -> MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.url)).setLabel(subtitle.label).setLanguage(subtitle.language.takeIf { it.isNotBlank() }).setMimeType(subtitle.mime.ifBlank { if (subtitle.url.substringBefore('?').endsWith(".srt", true)) MimeTypes.APPLICATION_SUBRIP else MimeTypes.TEXT_VTT }).build() })
            // An explicit mime type wins; otherwise .m3u8 or .mpd paths select HLS or DASH, and
            // null leaves the type to the player.
            val mime = activeStream.mime.takeIf { it.isNotBlank() } ?: when {
                activeStream.url.substringBefore('?').endsWith(".m3u8", true) -> MimeTypes.APPLICATION_M3U8
                activeStream.url.substringBefore('?').endsWith(".mpd", true) -> MimeTypes.APPLICATION_MPD
                else -> null
            }
            mime?.let(::setMimeType)
        }.build()
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(size: VideoSize) { videoSize = size }
            override fun onRenderedFirstFrame() { firstFrame = true; connection = "" }
            override fun onTracksChanged(changed: Tracks) { tracks = changed }
            // On error the stream is rejected, then the next playable variant is tried, then a
            // single refresh, and only then is an error shown.
            override fun onPlayerError(failure: PlaybackException) {
                if (firstFrame) resumeAt = player.currentPosition.coerceAtLeast(0)
                if (activeStream.url !in rejectedUrls) rejectedUrls += activeStream.url
                val replacementIndex = cinemaNextPlayableIndex(streamVariants, activeVariantIndex, rejectedUrls.toSet(), activeStream)
                if (replacementIndex != null) activeVariantIndex = replacementIndex
                else if (!refreshAttempted && !refreshing) { refreshAttempted = true; refreshLinks(failure) }
                else error = cinemaPlayerFailureMessage(failure)
            }
        }
        player.addListener(listener)
        // Starts the new source at resumeAt, so a switch or refresh continues from the saved
        // point.
        player.setMediaSource(cinemaMediaSource(context, httpFactory, item), resumeAt)
        player.prepare(); player.playWhenReady = true
        onDispose {
            player.removeListener(listener)
            // Saves only if this attempt rendered a frame, so a source that never started does not
            // overwrite the stored position.
            if (firstFrame) store.save(movie, activeStream, player.currentPosition, watchedSeconds >= 15, player.duration.coerceAtLeast(0), player.playbackState == Player.STATE_ENDED)
        }
    }
    // Watchdog: counts watched time and falls back to reserves on long buffering, missing frames or missing audio.
    LaunchedEffect(player) {
        // Watchdog state: wall-clock bookkeeping, fractional watched milliseconds, seconds not yet
        // recorded for profiles, three stall timers and the ten-second bucket of the last save.
        var lastWall = SystemClock.elapsedRealtime(); var lastAttempt = ""; var pendingSeconds = 0L; var pendingAiSeconds = 0L; var bufferingSince = 0L; var frozenSince = 0L; var audioMissingSince = 0L; var lastSave = -1L
        while (isActive) {
            delay(1000)
            val now = SystemClock.elapsedRealtime()
            // Each tick counts for at most 1.5 s, so a 60 s gap caused by device sleep adds only
            // 1500 ms of watched time.
            val elapsed = (now - lastWall).coerceIn(0L, 1500L)
            lastWall = now
            // All three stall timers restart when the stream, attempt or cap changes, so a new
            // attempt gets its full grace period.
            val attemptKey = "${streamVariants[activeVariantIndex].url}|$playerAttempt|$watchableCap"
            if (attemptKey != lastAttempt) {
                lastAttempt = attemptKey; bufferingSince = 0L; frozenSince = 0L; audioMissingSince = 0L
            }
            // Milliseconds are accumulated and converted into whole seconds; for example, 2300
            // pending becomes 2 watched seconds with 300 left over.
            if (player.isPlaying && firstFrame) { pendingSeconds += elapsed; if (pendingSeconds >= 1000) { val whole = pendingSeconds / 1000; watchedSeconds += whole; pendingAiSeconds += whole; pendingSeconds %= 1000 } }
            if (player.playbackState == Player.STATE_BUFFERING && player.playWhenReady) {
                if (bufferingSince == 0L) bufferingSince = now
                // More than 30 s of buffering while playback is requested counts as a stall.
                if (now - bufferingSince > 30_000L) {
                    if (firstFrame) resumeAt = player.currentPosition.coerceAtLeast(0)
                    // Streams above 1080 lines first step down: the cap becomes 1080 when it is 0,
                    // meaning no limit, or above 1080, which restarts the media effect at Full HD.
                    if (streamVariants[activeVariantIndex].height > 1080 && (watchableCap == 0 || watchableCap > 1080)) {
                        watchableCap = 1080
                        connection = "4K загружается слишком долго. Пробуем Full HD…"
                    } else {
                        val stalled = streamVariants[activeVariantIndex]
                        if (stalled.url !in rejectedUrls) rejectedUrls += stalled.url
                        val replacementIndex = cinemaNextPlayableIndex(streamVariants, activeVariantIndex, rejectedUrls.toSet(), stalled)
                        if (replacementIndex != null) activeVariantIndex = replacementIndex
                        else if (!refreshAttempted && !refreshing && (movie.sourceId in listOf("aniliberty", "animevost") || cinemaHasPlaybackIdentity(movie))) { refreshAttempted = true; refreshLinks() }
                        else { player.pause(); error = "Источник долго не отдаёт видео. Для выбранной серии нет рабочего резервного потока." }
                    }
                    // The timer is cleared after handling, so the next fallback waits another 30
                    // s.
                    bufferingSince = 0L
                }
            } else bufferingSince = 0L
            // Reporting READY and playing for 12 s without a rendered frame counts as a frozen
            // picture.
            if (player.isPlaying && player.playbackState == Player.STATE_READY && !firstFrame) {
                if (frozenSince == 0L) frozenSince = now
                if (now - frozenSince >= 12_000L) {
                    player.pause()
                    if (streamVariants[activeVariantIndex].height > 1080 && (watchableCap == 0 || watchableCap > 1080)) {
                        watchableCap = 1080
                        connection = "Нет изображения в 4K. Пробуем Full HD…"
                    } else {
                        val frozen = streamVariants[activeVariantIndex]
                        if (frozen.url !in rejectedUrls) rejectedUrls += frozen.url
                        val replacementIndex = cinemaNextPlayableIndex(streamVariants, activeVariantIndex, rejectedUrls.toSet(), frozen)
                        if (replacementIndex != null) { activeVariantIndex = replacementIndex; connection = "Нет изображения. Пробуем резерв выбранной серии…" }
                        else error = "Источник не отдаёт изображение. Рабочих резервов для выбранной серии нет."
                    }
                    frozenSince = 0L
                }
            } else frozenSince = 0L
            // Audio is judged from the current tracks, with a flag telling whether playback is
            // READY and has shown a frame.
            val audioState = cinemaAudioState(tracks, player.playbackState == Player.STATE_READY && firstFrame)
            if (audioState in listOf(CinemaAudioState.MISSING, CinemaAudioState.UNSUPPORTED, CinemaAudioState.UNSELECTED) && player.playWhenReady) {
                if (audioMissingSince == 0L) audioMissingSince = now
                // After 8 s without usable audio the warning is shown, and the player switches
                // only if another variant exists; this stream is not added to the rejected list.
                if (now - audioMissingSince >= 8_000L) {
                    audioWarning = when (audioState) {
                        CinemaAudioState.MISSING -> "Источник не передал звуковую дорожку."
                        else -> "Звук выбранного варианта недоступен. Откройте «Качество и звук»."
                    }
                    val replacementIndex = cinemaNextPlayableIndex(streamVariants, activeVariantIndex, rejectedUrls.toSet(), streamVariants[activeVariantIndex])
                    if (replacementIndex != null) { resumeAt = player.currentPosition.coerceAtLeast(0); activeVariantIndex = replacementIndex; connection = "Нет звуковой дорожки. Пробуем резерв выбранной серии…" }
                    audioMissingSince = 0L
                }
            } else { if (audioState == CinemaAudioState.PLAYING) audioWarning = ""; audioMissingSince = 0L }
            // Saves once per ten-second bucket after 15 watched seconds; for example, seconds 15
            // to 19 fall in bucket 1, and the next save happens at 20.
            if (watchedSeconds >= 15 && watchedSeconds / 10 != lastSave && player.isPlaying && firstFrame) {
                lastSave = watchedSeconds / 10
                store.save(movie, streamVariants[activeVariantIndex], player.currentPosition, true, player.duration.coerceAtLeast(0))
            }
            // Viewing is recorded for the profile in chunks of at least 120 seconds, then the
            // counter resets.
            if (pendingAiSeconds >= 120) {
                AiProfiles.record(context, viewerKind, ViewingEvent("cinema", movie.id, movie.title, aiTopic("${movie.genres} ${movie.description}"), pendingAiSeconds, player.playbackState == Player.STATE_ENDED))
                pendingAiSeconds = 0
            }
        }
    }
    BackHandler { onBack() }

    val quality = cinemaQuality(videoSize.width, videoSize.height)
    // The quality shown in the title uses the decoded video height when known, otherwise the
    // stream's declared quality.
    val title = "${movie.title} · ${activeStream.translation} · ${if (videoSize.height > 0) quality else cinemaQuality(activeStream)}"
    val messageText = audioWarning.ifBlank { connection }

    // Layout callbacks open the options dialog, toggle the controller, restart from the first
    // variant with a new attempt, and refresh links by hand.
    CinemaPlayerLayout(touchUi, title, messageText, error, controlsVisible, onBack, { showQuality = true }, { val view = playerView[0]; if (view != null) { if (view.isControllerFullyVisible) view.hideController() else view.showController() } },
        { activeVariantIndex = 0; playerAttempt += 1 },
        { refreshLinks() }
    ) { modifier ->
        AndroidView(
            factory = { ctx -> cinemaPlayerView(ctx, touchUi).also { playerView[0] = it; cinemaObserveControls(it) { visible -> controlsVisible = visible } } },
            modifier = modifier,
            onRelease = { view ->
                if (playerView[0] === view) playerView[0] = null
                cinemaObserveControls(view, null)
                if (view is CinemaTvPlayerView) { view.onControlsVisibility = null; view.onOptions = null; view.onMessage = null }
                view.player = null
            },
            update = { view ->
                playerView[0] = view
                if (view is CinemaTvPlayerView) {
                    // These callbacks are set again on every update, so they always write to the
                    // current state holders.
                    view.onControlsVisibility = { visible -> controlsVisible = visible }
                    view.onOptions = { showQuality = true }
                    view.onMessage = { connection = it }
                }
                if (view.player !== player) view.player = player
            }
        )
    }

    // The options dialog lists stream variants, supported video tracks within the cap, audio
    // tracks, and a reset for the cap.
    if (showQuality) AlertDialog(onDismissRequest = { showQuality = false }, confirmButton = { TextButton(onClick = { showQuality = false }) { close() } }, title = { Text("Качество и звук") }, text = {
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            // Choosing a variant keeps the current position and bumps the attempt, so even
            // choosing the active variant reloads it.
            streamVariants.forEachIndexed { index, variant -> TextButton(onClick = { resumeAt = player.currentPosition; activeVariantIndex = index; playerAttempt += 1; showQuality = false }) { Text((if (index == activeVariantIndex) "✓ " else "") + cinemaQuality(variant) + " · " + variant.videoCodec.uppercase() + " · " + variant.label) } }
            if (tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO }) Text("Качество видео")
            tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.forEach { group ->
                (0 until group.length).filter(group::isTrackSupported).sortedByDescending { group.getTrackFormat(it).height }.forEach { trackIndex ->
                    val format = group.getTrackFormat(trackIndex)
                    // Only tracks at or below the cap are listed, with 0 meaning no limit;
                    // choosing one sets a track override rather than reloading.
                    if (format.height > 0 && (watchableCap == 0 || format.height <= watchableCap)) TextButton(onClick = { player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex)).build(); showQuality = false }) { Text((if (group.isTrackSelected(trackIndex)) "✓ " else "") + cinemaQuality(format.width, format.height)) }
                }
            }
            if (audioWarning.isNotBlank()) Text(audioWarning, color = actionRed)
            if (tracks.groups.any { it.type == C.TRACK_TYPE_AUDIO }) Text("Озвучка")
            tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.forEach { group ->
                (0 until group.length).filter(group::isTrackSupported).forEach { trackIndex ->
                    val format = group.getTrackFormat(trackIndex)
                    val name = cinemaAudioName(activeStream.audioNames, format.label, format.language, format.id)
                    // Choosing a track stores the audio name for this movie and turns audio back
                    // on in case it was disabled.
                    TextButton(onClick = {
                        store.audioName(movie, name)
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex)).build()
                        showQuality = false
                    }) { Text((if (group.isTrackSelected(trackIndex)) "✓ " else "") + name) }
                }
            }
            // Appears only after the watchdog or another change has moved the cap away from the
            // stored one; it restores the stored cap and reloads.
            if (watchableCap != store.cap()) TextButton(onClick = { if (firstFrame) resumeAt = player.currentPosition.coerceAtLeast(0); watchableCap = store.cap(); playerAttempt += 1; showQuality = false }) { Text("Вернуть качество по умолчанию") }
            Text("Субтитры также доступны в меню плеера.")
        }
    })
}

/**
 * Composable that shows the playback label as a single Text.
 */
@Composable
fun playback() = Text("Воспроизведение")

/**
 * Row-scoped Text label offering to repeat the original quality.
 */
@Composable
fun RowScope.repeatOriginalQuality() = Text("Повторить исходное качество")

/**
 * Row-scoped Text label used as the dialog's confirm button content.
 */
@Composable
fun RowScope.close() = Text("Закрыть")
