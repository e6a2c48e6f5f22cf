/*
 * Turns interleaved little-endian PCM16 chunks into mono float samples at 16 kHz by averaging the
 * channels of each frame. A phase accumulator then decides how many times each frame is emitted.
 * The accumulator carries over between calls so that consecutive chunks resample without drift,
 * and it restarts whenever the rate or channel count changes.
 */
package tv.aldaria.foundation.ui

import java.nio.ByteBuffer
import java.nio.ByteOrder

class SpeechPcmConverter {
    private var rate = 0
    private var channels = 0
    /**
     * Phase is leftover output credit, kept in units where one input frame adds 16000 and one
     * output sample costs sampleRate.
     */
    private var phase = 0L
    /** Downmixes PCM16 to mono and resamples it to 16 kHz, keeping the phase across calls. */
    fun convert(bytes: ByteArray, sampleRate: Int, channelCount: Int): FloatArray {
        require(sampleRate in 8000..192000 && channelCount in 1..8)
        require(bytes.size % (channelCount * 2) == 0)
        if (rate != sampleRate || channels != channelCount) {
            rate = sampleRate; channels = channelCount; phase = 0L
        }
        val frames = bytes.size / (channelCount * 2)
        val totalPhase = phase + frames.toLong() * 16_000L
        // Output size is known in advance; for example, 480 frames at 48 kHz from phase 0 gives
        // 480 × 16000 / 48000 = 160 samples.
        val out = FloatArray((totalPhase / sampleRate).toInt())
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var outIndex = 0
        repeat(frames) {
            var sample = 0f
            // Each sample is scaled to the range -1 to just under 1 before averaging.
            repeat(channelCount) { sample += input.short / 32768f }
            sample /= channelCount
            phase += 16_000L
            // At 48 kHz this emits one sample for every third frame; at 8 kHz it writes each frame
            // twice.
            while (phase >= sampleRate) { out[outIndex++] = sample; phase -= sampleRate }
        }
        return out
    }
}
