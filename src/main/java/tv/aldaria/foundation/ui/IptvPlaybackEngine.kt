/*
 * Wraps one Media3 ExoPlayer for IPTV channels: play resets per-channel state and picks a source
 * mode from the stream URL, and playInternal builds the matching media source and restarts the
 * player with it. Recovery is driven by the caller, which asks shouldTryAlternative and then calls
 * retryAlternativeAfterSourceError, or calls discoverMultiplexedAudio to re-open an HLS stream as
 * raw TS. Flags block a second fallback until play, stop or the probe clears them. Audio choices
 * are saved in private preferences as signature strings and restored from the onTracksChanged
 * listener. Analytics callbacks record decoder names and errors, which getDiagnosticText folds
 * into a text report with the current tracks.
 */
package tv.aldaria.foundation.ui

import android.content.Context

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor

/**
 * A non-null localSpeechTest swaps in a custom audio sink and disables video tracks.
 * speechBuffered adds a live offset to every media item, and audioPreferenceUrl, when given,
 * replaces the stream URL as the key for saved audio choices.
 */
class IptvPlaybackEngine(
    context: Context,
    softwareOverride: Boolean = false,
    private val localSpeechTest: LocalSpeechTest? = null,
    private val speechBuffered: Boolean = false,
    private val audioPreferenceUrl: String? = null
) {
    /**
     * Uses the application context, so the preferences, factories and player built below do not
     * keep the Context passed in.
     */
    private val appContext = context.applicationContext
    /**
     * Holds one entry per audioKey, whose value is the audioSignature of the track last chosen for
     * that key.
     */
    private val audioPreferences = appContext.getSharedPreferences("iptv_audio_tracks_v1", Context.MODE_PRIVATE)
    /**
     * These TS reader flags are shared by the HLS extractor factory and the progressive
     * extractors, so HLS and raw TS modes parse the same elementary streams the same way.
     */
    private val tsFlags = DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS or
        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
        DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS

    /**
     * A single factory is shared by every source, and playInternal replaces its default request
     * properties on each start, so requests carry the headers of the channel played last.
     */
    private val httpFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Android TV; ARTURY4 TV)")
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(30_000)

    /**
     * Dispatches by URI scheme, sending network URIs to httpFactory and local or content URIs to
     * the platform-side sources.
     */
    private val dataSourceFactory = DefaultDataSource.Factory(appContext, httpFactory)

    /**
     * play never picks HLS_TS; only discoverMultiplexedAudio switches to it.
     */
    enum class SourceMode { HLS, HLS_TS, PROGRESSIVE, DASH, RTSP }

    /**
     * Set once a fallback mode has been tried, so a second source error is not retried. play, stop
     * and discoverMultiplexedAudio clear it.
     */
    private var alternativeSourceAttempted = false

    private var audioTrackChangePending = false

    /**
     * Without localSpeechTest the default sink is used. With it, the sink uses default
     * capabilities, no offload and no float output, and has SpeechCaptureProcessor as its only
     * audio processor, so decoded audio passes through that processor before output.
     */
    private val renderersFactory = object : DefaultRenderersFactory(appContext) {
        override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioOutputPlaybackParams: Boolean): AudioSink? = if (localSpeechTest == null) super.buildAudioSink(context, enableFloatOutput, enableAudioOutputPlaybackParams) else DefaultAudioSink.Builder()
            .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
            .setAudioOffloadSupportProvider { _, _ -> AudioOffloadSupport.DEFAULT_UNSUPPORTED }
            .setEnableFloatOutput(false)
            .setEnableAudioOutputPlaybackParameters(false)
            .setAudioProcessors(arrayOf(SpeechCaptureProcessor(localSpeechTest).withTimeline(localSpeechTest)))
            .build()
    }.setEnableDecoderFallback(true)
        .setExtensionRendererMode(
            if (softwareOverride || A4IptvSettings.decoder(appContext) == A4IptvSettings.Decoder.SOFTWARE)
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        )

    /**
     * MODE_MULTI_PMT lets the TS extractor follow more than one program in a transport stream.
     * This factory serves both PROGRESSIVE and HLS_TS modes.
     */
    private val progressiveExtractorsFactory = DefaultExtractorsFactory()
        .setTsExtractorFlags(tsFlags)
        .setTsExtractorMode(TsExtractor.MODE_MULTI_PMT)

    private val progressiveMediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory, progressiveExtractorsFactory)

    /**
     * Chunkless preparation is off, so tracks come from parsed segments rather than only from
     * playlist attributes. The second extractor-factory argument exposes CEA-608 captions that the
     * playlist does not declare.
     */
    private val hlsMediaSourceFactory = HlsMediaSource.Factory(dataSourceFactory)
        .setAllowChunklessPreparation(false)
        .setExtractorFactory(DefaultHlsExtractorFactory(tsFlags, true))

    /**
     * The true argument hands audio focus handling to the player. When localSpeechTest is set,
     * video tracks are disabled so only audio is decoded.
     */
    val player: ExoPlayer = ExoPlayer.Builder(appContext, renderersFactory).build().apply {
        setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
        if (localSpeechTest != null) trackSelectionParameters = trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build()
        playWhenReady = true
        repeatMode = Player.REPEAT_MODE_OFF
    }

    /**
     * Set by play and cleared by stop and release. While it is null, restart, retry, probing and
     * audio selection all return false.
     */
    var currentChannel: M3uChannel? = null
        private set

    /**
     * restoreAudioPending stays true from play until restoreSavedAudioTrack either applies a saved
     * match or finds nothing saved. userAudioSelectionPending marks a manual pick, so later track
     * changes do not overwrite it with the saved one.
     */
    private var restoreAudioPending = false
    private var userAudioSelectionPending = false

    var currentMode = SourceMode.PROGRESSIVE
        private set
    private var lastDiagnostic: String = "Поток ещё не запущен"
    /**
     * These three fields are reset to their default text on each play and filled in by
     * audioAnalyticsListener for the diagnostic report.
     */
    private var activeAudioDecoder: String = "не определён"
    private var lastAudioDecoderError: String = "нет"
    private var lastPlaybackError: String = "нет"

    private var errorRestartUsed = false

    /**
     * Forwards dropped video frame counts to localSpeechTest. It also keeps only the latest audio
     * decoder name, audio codec error and player error, each formatted as "Class: message" or
     * "code: message".
     */
    private val audioAnalyticsListener = object : AnalyticsListener {
        override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) { localSpeechTest?.droppedFrames(droppedFrames) }
        override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
            activeAudioDecoder = decoderName
        }

        override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
            lastAudioDecoderError = "${audioCodecError.javaClass.simpleName}: ${audioCodecError.message ?: "без описания"}"
        }
        override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
            lastPlaybackError = "${error.errorCodeName}: ${error.message ?: "без описания"}"
        }
    }

    /**
     * Every track change retries restoring the saved audio track, because the new stream's audio
     * groups only become known after preparation.
     */
    private val diagnosticListener = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) { restoreSavedAudioTrack() }
        override fun onPlaybackStateChanged(playbackState: Int) { Unit }
    }

    /**
     * Registered once here and removed in release.
     */
    init {
        player.addListener(diagnosticListener); player.addAnalyticsListener(audioAnalyticsListener)
    }

    // Channels already re-probed as raw TS looking for extra audio tracks.
    private val audioProbeUrls = mutableSetOf<String>()

    fun play(channel: M3uChannel, originalLiveUrl: String? = null) {
        currentChannel = channel
        restoreAudioPending = true
        userAudioSelectionPending = false
        activeAudioDecoder = "не определён"
        lastAudioDecoderError = "нет"
        lastPlaybackError = "нет"
        audioTrackChangePending = false
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_AUDIO).build()
        errorRestartUsed = false
        alternativeSourceAttempted = false

        val mode = when {
            channel.streamUrl.startsWith("rtsp://", ignoreCase = true) -> SourceMode.RTSP
            channel.streamUrl.substringBefore('?').endsWith(".mpd", ignoreCase = true) -> SourceMode.DASH
            looksLikeHls(channel.streamUrl) -> SourceMode.HLS
            originalLiveUrl != null && looksLikeHls(originalLiveUrl) && !hasExplicitNonHlsFormat(channel.streamUrl) ->
                SourceMode.HLS
            else -> SourceMode.PROGRESSIVE
        }
        playInternal(channel, mode)
    }

    /**
     * Replays in the current mode without touching the fallback or audio flags, so their state
     * carries over the restart.
     */
    fun restartCurrentChannel(): Boolean {
        val channel = currentChannel ?: return false
        playInternal(channel, currentMode); return true
    }

    /**
     * Headers must be set on the shared HTTP factory before the source is created and prepared,
     * because requests read the factory's defaults.
     */
    private fun playInternal(channel: M3uChannel, mode: SourceMode) {
        currentMode = mode
        httpFactory.setDefaultRequestProperties(channel.headers)
        lastDiagnostic = "Подключение к ${channel.name}..."

        val media = MediaItem.Builder()
            .setUri(channel.streamUrl)
            .setMediaId(channel.streamUrl)
            .apply {
                // With speechBuffered, playback targets 120 s behind the live edge at a fixed
                // speed of 1, so the player never speeds up or slows down to reach that offset.
                if (speechBuffered) setLiveConfiguration(MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(120_000L).setMinPlaybackSpeed(1f).setMaxPlaybackSpeed(1f).build())
            }
            .build()
        val source = when (mode) {
            SourceMode.HLS -> hlsMediaSourceFactory.createMediaSource(media)
            // A fresh factory is built on each call, reading through HlsTsDataSource and parsing
            // with the multi-PMT TS extractor instead of the HLS pipeline.
            SourceMode.HLS_TS -> ProgressiveMediaSource.Factory({ HlsTsDataSource(dataSourceFactory) }, progressiveExtractorsFactory).createMediaSource(media)
            SourceMode.PROGRESSIVE -> progressiveMediaSourceFactory.createMediaSource(media)
            SourceMode.DASH -> DashMediaSource.Factory(dataSourceFactory).createMediaSource(media)
            // The RTSP user agent comes from the channel's "User-Agent" header when present,
            // otherwise a fixed name.
            SourceMode.RTSP -> RtspMediaSource.Factory()
                .setUserAgent(channel.headers["User-Agent"] ?: "ARTURY4 TV")
                .createMediaSource(media)
        }
        // Stopping and clearing first drops the previous source before the new one is prepared.
        player.stop()
        player.clearMediaItems()
        player.setMediaSource(source)
        player.prepare()
        player.playWhenReady = true
    }

    private fun hasExplicitNonHlsFormat(url: String): Boolean {
        val path = url.substringBefore('?').lowercase()
        val extensionMarker = listOf(".ts", ".mp4", ".mkv", ".mpg", ".mpeg", ".avi", ".mp3", ".aac").any(path::endsWith)
        val explicitFormat = listOf("format=ts", "output=ts", "type=ts").any { url.contains(it, ignoreCase = true) }
        return extensionMarker || explicitFormat
    }

    private fun looksLikeHls(url: String): Boolean {
        val clean = url.lowercase()
        return clean.contains(".m3u8") ||
            clean.contains("format=m3u8") ||
            clean.contains("type=m3u8") ||
            clean.contains("output=m3u8")
    }

    /**
     * After this, restartCurrentChannel and the retry methods return false until the next play.
     */
    fun stop() {
        player.stop(); player.clearMediaItems()
        currentChannel = null
        restoreAudioPending = false
        userAudioSelectionPending = false
        errorRestartUsed = false; alternativeSourceAttempted = false
        lastDiagnostic = "Поток остановлен"
    }

    fun pause() { player.pause() }

    /**
     * Exceptions during teardown are swallowed and currentChannel is cleared anyway. The player
     * cannot be used after release.
     */
    fun release() {
        try {
            player.removeListener(diagnosticListener); player.removeAnalyticsListener(audioAnalyticsListener)
            player.stop()
            player.clearMediaItems()
            player.release()
        } catch (_: Exception) {
        }
        currentChannel = null
    }

    fun retryAlternativeAfterTimeout(): Boolean {
        return false
    }

    /**
     * Allowed once per play: HLS falls back to PROGRESSIVE, and PROGRESSIVE or HLS_TS falls back
     * to HLS. A second call returns false because alternativeSourceAttempted is now set.
     */
    fun retryAlternativeAfterSourceError(): Boolean {
        val channel = currentChannel ?: return false
        // DASH и RTSP не переключаются на другой режим.
        if (alternativeSourceAttempted || currentMode in listOf(SourceMode.DASH, SourceMode.RTSP)) return false
        alternativeSourceAttempted = true
        errorRestartUsed = true
        val nextMode = when (currentMode) {
            SourceMode.HLS -> SourceMode.PROGRESSIVE
            else -> SourceMode.HLS
        }
        playInternal(channel, nextMode)
        return true
    }

    /**
     * Only decides; the caller then calls retryAlternativeAfterSourceError. In HLS_TS mode it
     * walks the whole cause chain, so an HlsTsDataSource.Unsupported wrapped at any depth still
     * returns true. Otherwise it returns true only for the four container or manifest parsing
     * error codes.
     */
    fun shouldTryAlternative(error: PlaybackException): Boolean {
        if (currentChannel == null || alternativeSourceAttempted) return false
        if (currentMode == SourceMode.HLS_TS && generateSequence(error as Throwable) { it.cause }.any { it is HlsTsDataSource.Unsupported }) return true
        if (currentMode in listOf(SourceMode.DASH, SourceMode.RTSP)) return false
        val parsingError = error.errorCode in listOf(
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
        )
        return parsingError
    }

    /**
     * Runs only in HLS mode when at most one audio track is visible, and audioProbeUrls.add
     * returns false for an already-seen channel.url, so each URL is probed once per engine.
     * Clearing alternativeSourceAttempted lets a failing HLS_TS attempt still fall back to HLS.
     */
    fun discoverMultiplexedAudio(): Boolean {
        val channel = currentChannel ?: return false
        if (currentMode == SourceMode.HLS && getAudioTracks().size <= 1 && audioProbeUrls.add(channel.url)) {
            alternativeSourceAttempted = false
            playInternal(channel, SourceMode.HLS_TS)
            return true
        }
        return false
    }

    /**
     * Flattens all audio groups into one list that keeps each track's group and index within it.
     * Missing label, language, MIME type or codecs become empty strings, and channelCount or
     * sampleRate may be Format.NO_VALUE.
     */
    fun getAudioTracks(): List<IptvAudioTrack> {
        val result = mutableListOf<IptvAudioTrack>()
        for (group in player.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (index in 0 until group.length) {
                val format = group.getTrackFormat(index)
                result += IptvAudioTrack(group.mediaTrackGroup, index, format.label.orEmpty(), format.language.orEmpty(), format.sampleMimeType.orEmpty(), format.codecs.orEmpty(), format.channelCount, format.sampleRate, group.isTrackSupported(index), group.isTrackSelected(index))
            }
        }
        return result
    }

    /**
     * The track must still be present and supported in the current tracks, matched by group and
     * index; otherwise nothing changes and false is returned. The saved value is a signature
     * rather than the group, so it can match in a later session.
     */
    fun selectAudioTrack(track: IptvAudioTrack): Boolean {
        val url = currentChannel?.streamUrl ?: return false
        val found = getAudioTracks().firstOrNull { it.group == track.group && it.trackIndex == track.trackIndex && it.supported } ?: return false
        userAudioSelectionPending = true
        restoreAudioPending = false
        selectAudioTrackInternal(found)
        audioPreferences.edit().putString(audioKey(url), audioSignature(found)).apply()
        return true
    }

    /**
     * The index bounds check matters because the track may come from an older list whose group is
     * shorter or gone.
     */
    fun isAudioTrackSelected(track: IptvAudioTrack): Boolean {
        return player.currentTracks.groups.any { group ->
            group.type == C.TRACK_TYPE_AUDIO &&
                group.mediaTrackGroup == track.group &&
                track.trackIndex in 0 until group.length &&
                group.isTrackSelected(track.trackIndex)
        }
    }

    /**
     * Removes both the saved preference and the override, so the player's default audio selection
     * applies again.
     */
    fun clearAudioTrackSelection() {
        currentChannel?.streamUrl?.let { audioPreferences.edit().remove(audioKey(it)).apply() }
        restoreAudioPending = false
        userAudioSelectionPending = false
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .build()
    }

    /**
     * When audioPreferenceUrl is given, the url argument is ignored and every channel played by
     * this engine shares one key.
     */
    private fun audioKey(url: String): String = stableKey(audioPreferenceUrl ?: url)

    /**
     * Example: language " RUS ", MIME "audio/ac3", empty codec and label, and 6 channels give
     * "rus|audio/ac3|||6". Tracks with equal signatures cannot be told apart, and restore takes
     * the first.
     */
    private fun audioSignature(track: IptvAudioTrack): String = listOf(
        track.language.trim().lowercase(),
        track.mimeType.lowercase(),
        track.codec.lowercase(),
        track.label.trim().lowercase(),
        track.channelCount.toString()
    ).joinToString("|")

    /**
     * Pending is cleared when nothing is saved or a match is applied. With no supported tracks yet
     * or no match, it stays set, so the next onTracksChanged tries again.
     */
    private fun restoreSavedAudioTrack() {
        if (!restoreAudioPending || userAudioSelectionPending) return
        val url = currentChannel?.streamUrl ?: return
        val signature = audioPreferences.getString(audioKey(url), null) ?: run {
            restoreAudioPending = false
            return
        }
        val tracks = getAudioTracks().filter { it.supported }
        if (tracks.isEmpty()) return
        val track = tracks.firstOrNull { audioSignature(it) == signature } ?: return
        restoreAudioPending = false
        if (!track.selected) selectAudioTrackInternal(track)
    }

    /**
     * Replaces any audio override with one that pins this single track of its group.
     */
    private fun selectAudioTrackInternal(track: IptvAudioTrack) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setOverrideForType(TrackSelectionOverride(track.group, listOf(track.trackIndex)))
            .build()
        audioTrackChangePending = true
    }

    /**
     * Rebuilds the report from the current tracks on every call, so the text reflects the player
     * at that moment.
     */
    fun getDiagnosticText(): String {
        rebuildDiagnostic(player.currentTracks)
        return lastDiagnostic
    }

    /**
     * Catches Throwable rather than Exception, so errors from loading the native library end up as
     * status text instead of escaping.
     */
    private fun ffmpegRuntimeStatus(): String {
        return try {
            if (!FfmpegLibrary.isAvailable()) return "NOT AVAILABLE"
            "LOADED | version=${FfmpegLibrary.getVersion() ?: "unknown"}"
        } catch (t: Throwable) {
            "ERROR | ${t.javaClass.simpleName}: ${t.message ?: "без сообщения"}"
        }
    }

    /**
     * Blank or missing MIME types are reported without querying the library.
     */
    private fun ffmpegSupports(mimeType: String?): String {
        if (mimeType.isNullOrBlank()) return "UNKNOWN MIME"
        return try {
            if (!FfmpegLibrary.isAvailable()) "NO (library unavailable)" else if (FfmpegLibrary.supportsFormat(mimeType)) "YES" else "NO"
        } catch (t: Throwable) {
            "ERROR (${t.javaClass.simpleName})"
        }
    }

    /**
     * Writes one section header per track group, so several audio groups give several audio
     * sections. Track types other than video and audio are left out.
     */
    private fun rebuildDiagnostic(tracks: Tracks) {
        val channel = currentChannel
        val builder = StringBuilder()
        builder.appendLine("ARTURY4 TV")
        builder.appendLine("Канал: ${channel?.name ?: "—"}")
        builder.appendLine("Режим: $currentMode")
        builder.appendLine("Состояние: ${stateName(player.playbackState)}")
        builder.appendLine("FFmpeg runtime: ${ffmpegRuntimeStatus()}")
        builder.appendLine("Аудиодекодер: $activeAudioDecoder")
        builder.appendLine("Ошибка аудиодекодера: $lastAudioDecoderError")
        builder.appendLine("Ошибка плеера: $lastPlaybackError")
        builder.appendLine()

        // Counts tracks across all groups, not groups.
        var videoCount = 0
        var audioCount = 0

        for (group in tracks.groups) {
            when (group.type) {
                C.TRACK_TYPE_VIDEO -> {
                    builder.appendLine("ВИДЕО")
                    for (index in 0 until group.length) {
                        videoCount++
                        val format = group.getTrackFormat(index)
                        val supported = group.isTrackSupported(index)
                        val selected = group.isTrackSelected(index)
                        builder.appendLine(formatVideo(index, format, supported, selected))
                    }
                    builder.appendLine()
                }

                C.TRACK_TYPE_AUDIO -> {
                    builder.appendLine("ЗВУК")
                    for (index in 0 until group.length) {
                        audioCount++
                        val format = group.getTrackFormat(index)
                        val supported = group.isTrackSupported(index)
                        val selected = group.isTrackSelected(index)
                        builder.appendLine(formatAudio(index, format, supported, selected))
                    }
                    builder.appendLine()
                }
            }
        }

        builder.appendLine("ИТОГО")
        builder.appendLine("Видео дорожек: $videoCount")
        builder.appendLine("Аудио дорожек: $audioCount")
        // The totals reflect only what Media3 exposed, which can be fewer than the streams in the
        // source.
        builder.appendLine("Примечание: это дорожки, обнаруженные Media3, а не независимый анализ всех PID исходного TS.")

        if (audioCount == 0) {
            builder.appendLine("АУДИО: Media3 не обнаружил аудиодорожку в потоке")
        }

        lastDiagnostic = builder.toString()
    }

    /**
     * Unknown channel counts and sample rates print as "?". Track numbers shown are 1-based.
     */
    private fun formatAudio(index: Int, format: Format, supported: Boolean, selected: Boolean): String {
        val channels = if (format.channelCount == Format.NO_VALUE) "?" else format.channelCount.toString()
        val rate = if (format.sampleRate == Format.NO_VALUE) "?" else "${format.sampleRate} Hz"

        val codecLabel = when {
            // "eac3" must be tested before "ac3", since "audio/eac3" also contains "ac3". A MIME
            // type containing "mpeg" is narrowed by its codecs string to Layer II or MP3, or else
            // shown as "MPEG Audio".
            format.sampleMimeType?.contains("eac3", ignoreCase = true) == true -> "E-AC-3"
            format.sampleMimeType?.contains("ac3", ignoreCase = true) == true -> "AC-3"
            format.sampleMimeType?.contains("aac", ignoreCase = true) == true ||
                format.sampleMimeType?.contains("mp4a", ignoreCase = true) == true -> "AAC"
            format.sampleMimeType?.contains("mpeg", ignoreCase = true) == true ->
                when {
                    format.codecs?.contains("mp2", ignoreCase = true) == true -> "MPEG Layer II"
                    format.codecs?.contains("mp3", ignoreCase = true) == true -> "MP3"
                    else -> "MPEG Audio"
                }
            format.sampleMimeType?.contains("dts", ignoreCase = true) == true -> "DTS"
            else -> format.sampleMimeType ?: "unknown"
        }

        return buildString {
            append("#").append(index + 1)
            if (!format.language.isNullOrBlank()) append(" ").append(format.language)
            if (!format.label.isNullOrBlank()) append(" ").append(format.label)
            append(" | ").append(codecLabel)
            if (!format.codecs.isNullOrBlank()) append(" | ").append(format.codecs)
            append(" | ch=").append(channels)
            append(" | ").append(rate)
            append(" | FFmpeg=").append(ffmpegSupports(format.sampleMimeType))
            append(" | Media3=").append(if (supported) "SUPPORTED" else "UNSUPPORTED")
            if (selected) append(" | SELECTED")
        }
    }

    /**
     * Resolution prints as "?" unless both width and height are positive, and frame rate is left
     * out when it is not positive.
     */
    private fun formatVideo(index: Int, format: Format, supported: Boolean, selected: Boolean): String {
        val resolution =
            if (format.width > 0 && format.height > 0) "${format.width}x${format.height}" else "?"

        return buildString {
            append("#").append(index + 1)
            append(" | ").append(format.sampleMimeType ?: "unknown")
            if (!format.codecs.isNullOrBlank()) append(" | ").append(format.codecs)
            append(" | ").append(resolution)
            if (format.frameRate > 0f) append(" | ").append(format.frameRate).append(" fps")
            append(" | ").append(if (supported) "SUPPORTED" else "UNSUPPORTED")
            if (selected) append(" | SELECTED")
        }
    }

    /**
     * Any state outside the four known constants is shown as its number.
     */
    private fun stateName(state: Int): String = when (state) {
        Player.STATE_IDLE -> "IDLE"
        Player.STATE_BUFFERING -> "BUFFERING"
        Player.STATE_READY -> "READY"
        Player.STATE_ENDED -> "ENDED"
        else -> state.toString()
    }
}
