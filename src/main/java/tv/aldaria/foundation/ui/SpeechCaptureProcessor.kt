/*
 * Passes PCM16 audio through a Media3 processing chain unchanged while handing frame-aligned
 * copies of it, each at most 32 KiB, to a listener. onFlush resets the media position from the
 * stream metadata and clears the frame counter. queueInput then advances that counter chunk by
 * chunk, so each copy can be stamped with a start time in milliseconds. When a LocalSpeechTest is
 * attached through withTimeline, copies go to its offerTimed with that start time instead of to
 * the constructor callback.
 */
package tv.aldaria.foundation.ui

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer

/** Copies PCM16 bytes delivered to ExoPlayer's audio sink without altering playback. */
class SpeechCaptureProcessor(
    private val onPcm: (ByteArray, Int, Int) -> Unit
) : BaseAudioProcessor() {
    constructor(test: LocalSpeechTest) : this({ bytes, rate, channels -> test.offer(bytes, rate, channels) })

    private var timedTest: LocalSpeechTest? = null
    internal fun withTimeline(test: LocalSpeechTest) = also { timedTest = test }

    /** Media time of the last flush, in microseconds. */
    private var positionUs = 0L
    private var frames = 0L
    /**
     * Any encoding other than 16-bit PCM returns NOT_SET, which leaves this processor inactive for
     * that stream.
     */
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat) =
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) inputAudioFormat else AudioProcessor.AudioFormat.NOT_SET
    override fun onFlush(metadata: AudioProcessor.StreamMetadata) { positionUs = metadata.positionOffsetUs.coerceAtLeast(0); frames = 0 }

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return
        val size = inputBuffer.remaining()
        val frameSize = inputAudioFormat.channelCount * 2
        val source = inputBuffer.duplicate()
        while (source.hasRemaining()) {
            // Keep each forwarded slice frame-aligned.
            val chunkLimit = (32 * 1024 / frameSize) * frameSize
            val chunk = minOf(source.remaining(), chunkLimit)
            // A trailing partial frame is not forwarded, but it still reaches the output below.
            if (chunk <= 0 || chunk % frameSize != 0) break
            val bytes = ByteArray(chunk)
            source.get(bytes)
            // Example: a flush at 2,000,000 µs followed by 48,000 frames already sent at 48 kHz
            // gives 2000 + 1000 = 3000 ms.
            val startMs = positionUs / 1000 + frames * 1000 / inputAudioFormat.sampleRate.toLong()
            // With no timeline test attached, the chunk goes to onPcm with its rate and channel
            // count.
            timedTest?.offerTimed(bytes, inputAudioFormat.sampleRate, inputAudioFormat.channelCount, startMs) ?: onPcm(bytes, inputAudioFormat.sampleRate, inputAudioFormat.channelCount)
            frames += (chunk / frameSize)
        }
        // The copy loop read from a duplicate, so the input position is unchanged here and the
        // whole original buffer, including any leftover bytes, is passed on untouched.
        replaceOutputBuffer(size).put(inputBuffer).flip()
    }
}
