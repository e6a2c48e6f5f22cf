package tv.aldaria.foundation.ui

/** Снимок категорий, счётчиков и разделов для экрана просмотра. */
data class BrowseSnapshot(
    val categories: List<Category> = emptyList(),
    val counts: Map<String, Int> = emptyMap(),
    val sections: Map<String, List<ChannelEntry>> = emptyMap(),
)
