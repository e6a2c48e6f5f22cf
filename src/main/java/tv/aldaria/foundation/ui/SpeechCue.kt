package tv.aldaria.foundation.ui

data class SpeechCue(val startMs: Long, val endMs: Long, val text: String)
