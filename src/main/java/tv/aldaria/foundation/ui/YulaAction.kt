package tv.aldaria.foundation.ui

/** Внутреннее событие голосового ассистента YULA. */
data class YulaAction(
    val page: String = "",
    val key: Int = 0,
    val channel: ChannelEntry? = null,
    val query: String = "",
    val generation: Long = -1L,
    val createdAtNanos: Long = System.nanoTime(),
    val profile: ViewerKind? = null,
)
