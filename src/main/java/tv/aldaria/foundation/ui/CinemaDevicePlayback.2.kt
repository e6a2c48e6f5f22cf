package tv.aldaria.foundation.ui

/**
 * Orders streams by decoder rank (highest first), then capped height (tallest first), then codec
 * with avc before hevc before vp9 before others.
 */
internal fun cinemaCompatibleOrder(
    streams: List<CinemaStream>,
    cap: Int,
    decoderRank: (CinemaStream) -> Int,
): List<CinemaStream> {
    val unique = streams.distinctBy { it.url }
    val byRank = compareByDescending(decoderRank)
    val byHeight =
        byRank.thenComparator { a, b ->
            val first = if (cap == 0) b.height else minOf(b.height, cap)
            val second = if (cap == 0) a.height else minOf(a.height, cap)
            first.compareTo(second)
        }
    fun codecRank(codec: String): Int = when (codec) { "avc" -> 3; "hevc" -> 2; "vp9" -> 1; else -> 0 }
    return unique.sortedWith(byHeight.thenComparator { a, b -> codecRank(b.videoCodec).compareTo(codecRank(a.videoCodec)) })
}
