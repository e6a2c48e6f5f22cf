/*
 * Synchronized store of recognised cues plus the furthest processed time; textAt returns the text
 * of cues covering a position and prunes old ones.
 */
package tv.aldaria.foundation.ui

class SpeechTimeline {
    private val cues = mutableListOf<SpeechCue>()
    @Volatile var processedThroughMs = 0L; private set

    @Synchronized
    fun append(items: List<SpeechCue>, through: Long) {
        cues += items.filter { it.endMs > it.startMs && it.text.isNotBlank() }
        if (cues.size > 1) cues.sortBy(SpeechCue::startMs)
        // This value only grows until reset, even when a later append reports an earlier time.
        processedThroughMs = maxOf(processedThroughMs, through)
    }

    @Synchronized
    fun textAt(position: Long): String {
        // Drop cues that ended more than 15 s before the position.
        cues.removeAll { it.endMs < position - 15_000 }
        // The end is exclusive, overlapping cues are joined line by line, and the result is capped
        // at 700 characters.
        return cues.filter { position in it.startMs until it.endMs }
            .joinToString("\n") { it.text }.take(700)
    }

    @Synchronized
    fun reset() { cues.clear(); processedThroughMs = 0L }
}
