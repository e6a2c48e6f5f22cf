package tv.aldaria.foundation.iptv

/** One programme of an XMLTV guide; times are epoch milliseconds, [endTime] exclusive. */
data class EpgProgram(
    val channelId: String,
    val title: String,
    val description: String,
    val startTime: Long,
    val endTime: Long,
) {
    fun isLive(now: Long = System.currentTimeMillis()): Boolean = startTime <= now && now < endTime

    fun isFuture(now: Long = System.currentTimeMillis()): Boolean = startTime > now

    fun isPast(now: Long = System.currentTimeMillis()): Boolean = endTime <= now

    /** Share of the programme already shown, 0..1. */
    fun progress(now: Long = System.currentTimeMillis()): Float =
        if (endTime <= startTime) 0f else ((now - startTime).toFloat() / (endTime - startTime)).coerceIn(0f, 1f)
}

/** A guide channel: its XMLTV id, display name and logo address. */
data class EpgChannel(val id: String, val name: String, val logo: String)
