/*
 * Accumulates per-chunk speech processing times against the chunk's audio length, tracking the
 * average, the worst case and a streak of slow chunks.
 */
package tv.aldaria.foundation.ui

class SpeechSpeedStats {
    var samples = 0; private set
    var totalMs = 0L; private set
    var worstMs = 0L; private set
    var slowStreak = 0; private set
    fun add(processingMs: Long, audioMs: Long) {
        require(processingMs >= 0 && audioMs > 0)
        samples++; totalMs += processingMs; worstMs = maxOf(worstMs, processingMs)
        slowStreak = if (processingMs >= audioMs) slowStreak + 1 else 0
    }
    val averageMs get() = if (samples == 0) 0L else totalMs / samples
    /**
     * Two consecutive chunks that each took at least their own audio length mark overload; any
     * faster chunk resets the streak to zero.
     */
    val overloaded get() = slowStreak >= 2
}
