/*
 * Holds one piece of text with its start and end times.
 */
package tv.aldaria.foundation.ui

data class TranslationCue(val startMs: Long, val endMs: Long, val text: String)
