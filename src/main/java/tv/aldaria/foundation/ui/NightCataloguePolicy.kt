/*
 * Classifies streams by resolution band and returns the highest band found as a badge, checking 4К
 * before Full HD.
 */
package tv.aldaria.foundation.ui

/**
 * Any label other than the two known ones matches, even with an empty stream list.
 */
fun nightQualityMatches(streams: List<CinemaStream>, quality: String): Boolean = when (quality) {
    "4К" -> streams.any { it.height >= 2160 || it.width >= 3840 }
    "Full HD" -> streams.any { it.height in 1080..2159 || it.width in 1920..3839 }
    else -> true
}

fun nightQualityBadge(streams: List<CinemaStream>): String = when {
    nightQualityMatches(streams, "4К") -> "4К"
    nightQualityMatches(streams, "Full HD") -> "Full HD"
    else -> ""
}
