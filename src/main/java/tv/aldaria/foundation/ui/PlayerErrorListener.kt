/*
 * Player listener that bumps a revision counter on each track change and turns playback errors
 * into UI state. An error is ignored when there is no current channel. Otherwise it is logged and
 * then handled by the first matching case: a hand-off to the local speech test when a buffered
 * speech session exists, a one-time switch to the software decoder, or a retry from an alternative
 * source. If none of these applies, the error is stored as the failure and the status shows
 * reconnecting.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlaybackException

internal class PlayerErrorListener(
    private val tracksRevision: MutableIntState,
    private val engine: IptvPlaybackEngine,
    private val speechSession: BufferedSpeechSession?,
    private val localSpeechTest: LocalSpeechTest?,
    private val context: Context,
    private val archive: MutableState<String?>,
    private val softwareFallback: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val failure: MutableState<PlaybackException?>
) : Player.Listener {
    /**
     * The counter only triggers recomposition for readers of tracksRevision; its value is not a
     * count of tracks.
     */
    override fun onTracksChanged(tracks: Tracks) { tracksRevision.intValue += 1 }
    override fun onPlayerError(error: PlaybackException) {
        engine.currentChannel ?: return
        val domain = if (archive.value != null) "Архив" else "Плеер"
        AppDiagnostics.record("$domain: ошибка воспроизведения", error)
        // True only for an ExoPlaybackException whose renderer format has an audio MIME type; any
        // other exception or a null format gives false.
        val audioFormat = (error as? ExoPlaybackException)
            ?.rendererFormat?.sampleMimeType
            ?.startsWith("audio/") == true
        if (speechSession != null) {
            localSpeechTest?.playbackFailure("Видео из буфера: ${error.errorCodeName}", error)
            return
        }
        // A hardware audio decoder failure switches once to the software (FFmpeg) decoder.
        if (audioFormat &&
            !softwareFallback.value &&
            A4IptvSettings.decoder(context) == A4IptvSettings.Decoder.HARDWARE &&
            error.errorCode in listOf(
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FAILED
            )
        ) {
            // Once the flag is set this branch cannot fire again, so a later audio decoder failure
            // goes through the generic path below.
            softwareFallback.value = true
            status.value = "Перезапуск звука через FFmpeg…"
            return
        }
        val archiveText = if (archive.value != null) "архив" else "эфир"
        val code = error.errorCodeName
        val httpStatus = cinemaPlaybackHttpStatus(error)?.toString() ?: "—"
        AppDiagnostics.event("Плеер: $archiveText, $code, HTTP $httpStatus, режим ${engine.currentMode}")
        if (engine.shouldTryAlternative(error)) {
            if (engine.retryAlternativeAfterSourceError()) {
                // failure is cleared only when the engine reports that the alternative retry
                // started; if it did not start, control falls through and the error is stored.
                failure.value = null
                status.value = "Определение формата потока…"
                return
            }
        }
        failure.value = error
        status.value = "Переподключение…"
    }
}
