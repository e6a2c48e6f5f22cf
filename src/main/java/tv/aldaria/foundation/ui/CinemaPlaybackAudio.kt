/*
 * Builds the ExoPlayer setup for cinema playback and turns the player's results into app states
 * and messages. The renderer factory and track parameters take a mobile flag, and both simplify
 * audio on mobile: a plain sink, stereo at most and common codecs first. The media source factory
 * sends HLS items through a custom extractor and merges sideloaded subtitles into them, while
 * other items use the default factory. The remaining helpers sort the player's tracks into a
 * CinemaAudioState and walk an error's cause chain for an HTTP status that becomes the user-facing
 * failure text.
 */
package tv.aldaria.foundation.ui

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.SingleSampleMediaSource
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleExtractor
import java.util.IdentityHashMap

/**
 * DefaultRenderersFactory с упрощённым аудиовыходом на мобильных: без offload, без float-вывода
 * и без параметров воспроизведения на стороне аудиовыхода. На остальных устройствах — стандартный sink.
 */
internal fun cinemaRenderers(context: android.content.Context, mobile: Boolean): DefaultRenderersFactory =
    object : DefaultRenderersFactory(context) {
        // Only the audio sink is replaced; video and other renderers come from the stock factory.
        override fun buildAudioSink(
            context: android.content.Context,
            enableFloatOutput: Boolean,
            enableAudioOutputPlaybackParams: Boolean,
        ): AudioSink? {
            // Off mobile, the sink keeps the float-output and playback-parameter flags the factory
            // passes in.
            if (!mobile) return super.buildAudioSink(context, enableFloatOutput, enableAudioOutputPlaybackParams)
            // The mobile sink ignores both incoming flags and uses fixed default capabilities
            // instead of ones detected from the device's outputs, and it reports offload as
            // unsupported for every format.
            return DefaultAudioSink.Builder()
                .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                .setAudioOffloadSupportProvider { _, _ -> AudioOffloadSupport.DEFAULT_UNSUPPORTED }
                .setEnableFloatOutput(false)
                .setEnableAudioOutputPlaybackParameters(false)
                .build()
        }
    }.setEnableDecoderFallback(true)
        .setExtensionRendererMode(
            if (mobile) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON,
        )

/** Русский/украинский по умолчанию, без исключений дорожек, максимум качества. */
internal fun cinemaTrackParameters(
    base: TrackSelectionParameters,
    mobile: Boolean,
    cap: Int,
): TrackSelectionParameters = base.buildUpon()
    .clearOverrides()
    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
    .setPreferredAudioLanguages("ru", "uk")
    .setMaxVideoSize(Int.MAX_VALUE, if (cap == 0) Int.MAX_VALUE else cap)
    .setForceHighestSupportedBitrate(true)
    .apply {
        // Mobile playback is limited to two channels and ranks AAC, then Opus, then MPEG audio
        // first. Other devices keep the base settings. The call sits inside apply, so the builder
        // chain continues either way.
        if (mobile) setMaxAudioChannelCount(2)
            .setPreferredAudioMimeTypes(
                MimeTypes.AUDIO_AAC, MimeTypes.AUDIO_OPUS, MimeTypes.AUDIO_MPEG,
            )
    }
    .build()

/**
 * A cap of 0 passed to cinemaTrackParameters means no height limit. Width is never limited.
 */
@OptIn(UnstableApi::class)
internal fun cinemaMediaSource(
    context: android.content.Context,
    http: DefaultHttpDataSource.Factory,
    item: MediaItem,
): MediaSource {
    val dataSourceFactory = DefaultDataSource.Factory(context, http)
    val mime = item.localConfiguration?.mimeType.orEmpty()
    val path = item.localConfiguration?.uri?.path.orEmpty()
    // The checks ignore case, so a mime type containing "MPEGURL" or a path ending ".M3U8" both
    // count as HLS.
    val isHls = mime.contains("mpegurl", true) || path.endsWith(".m3u8", true)
    val mediaSource = if (isHls)
        // With chunkless preparation off, HLS preparation loads media segments to learn the track
        // formats instead of trusting playlist attributes alone.
        HlsMediaSource.Factory(dataSourceFactory)
            .setExtractorFactory(CinemaHlsExtractorFactory())
            .setAllowChunklessPreparation(false)
            .createMediaSource(item)
    else
        return DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(item)
    // Для HLS внешние субтитры подключаются отдельными источниками и сливаются с основным.
    val subtitles = item.localConfiguration?.subtitleConfigurations.orEmpty()
    // Non-HLS items have already returned above, so only HLS items reach the subtitle merge.
    if (subtitles.isEmpty()) return mediaSource
    val subtitleFactory = DefaultSubtitleParserFactory()
    // The result is one MergingMediaSource made of the HLS source followed by one child source per
    // subtitle, in the item's order.
    return MergingMediaSource(
        *(listOf(mediaSource) + subtitles.map { subtitle ->
            val format = Format.Builder()
                .setSampleMimeType(subtitle.mimeType)
                .setLanguage(subtitle.language)
                .setLabel(subtitle.label)
                .setId(subtitle.id)
                .setSelectionFlags(subtitle.selectionFlags)
                .setRoleFlags(subtitle.roleFlags)
                .build()
            // For text formats the parser factory can handle, the subtitle is parsed during
            // extraction into media3 cue samples. The original subtitle mime is kept in the codecs
            // field of cueFormat.
            if (subtitleFactory.supportsFormat(format)) {
                val cueFormat = format.buildUpon()
                    .setSampleMimeType(MimeTypes.APPLICATION_MEDIA3_CUES)
                    .setCodecs(format.sampleMimeType)
                    .setCueReplacementBehavior(subtitleFactory.getCueReplacementBehavior(format))
                    .build()
                val extractors = ExtractorsFactory {
                    arrayOf<Extractor>(SubtitleExtractor(subtitleFactory.create(format), cueFormat))
                }
                androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory(
                    dataSourceFactory,
                    extractors,
                ).createMediaSource(MediaItem.fromUri(subtitle.uri))
            } else {
                // Formats the parser factory rejects are loaded as one sample with an unknown
                // duration (C.TIME_UNSET).
                SingleSampleMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(subtitle, C.TIME_UNSET)
            }
        }).toTypedArray(),
    )
}

/**
 * The checks run in order, and the first match decides. Not ready gives WAITING. No audio groups
 * gives MISSING. A selected supported track gives PLAYING. A supported track that is not selected
 * gives UNSELECTED. Otherwise the result is UNSUPPORTED.
 */
internal fun cinemaAudioState(tracks: Tracks, ready: Boolean): CinemaAudioState {
    if (!ready) return CinemaAudioState.WAITING
    val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    if (audioGroups.isEmpty()) return CinemaAudioState.MISSING
    if (audioGroups.any { group ->
            (0 until group.length).any { group.isTrackSupported(it, true) && group.isTrackSelected(it) }
        }) return CinemaAudioState.PLAYING
    // This is the same support check as above, but without requiring selection. It separates
    // tracks that could play but weren't chosen from tracks no decoder can handle.
    if (audioGroups.any { group -> (0 until group.length).any(group::isTrackSupported) }) {
        return CinemaAudioState.UNSELECTED
    }
    return CinemaAudioState.UNSUPPORTED
}

/** Пробрасывает реальный HTTP-статус из кучи причин/подпричин ExoPlayer, иначе null. */
@OptIn(UnstableApi::class)
internal fun cinemaPlaybackHttpStatus(error: Throwable): Int? {
    // The identity-based set stops the walk when a cause chain loops back to an exception it has
    // already visited.
    val seen = java.util.Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var current: Throwable? = error
    // The walk starts at the outermost exception, so the first CinemaHttpException or
    // InvalidResponseCodeException found wins.
    while (current != null && seen.add(current)) {
        if (current is CinemaHttpException) return current.status
        if (current is HttpDataSource.InvalidResponseCodeException) return current.responseCode
        current = current.cause
    }
    return null
}

@OptIn(UnstableApi::class)
internal fun cinemaPlayerFailureMessage(error: Throwable): String {
    // An HTTP status found anywhere in the chain takes priority over the PlaybackException error
    // code name.
    val status = cinemaPlaybackHttpStatus(error)
    return when {
        status != null -> "Источник просмотра ответил HTTP $status. Обновите ссылки или выберите другой вариант."
        error is PlaybackException -> "Не удалось воспроизвести видео: ${error.errorCodeName}. Выберите другой вариант."
        else -> cinemaPlaybackFailureMessage("Воспроизведение", error)
    }
}
