package tv.aldaria.foundation.ui

/** Сведения об опубликованной установке. */
data class AppRelease(val code: Long, val name: String, val url: String, val sha: String, val size: Long, val notes: String)
