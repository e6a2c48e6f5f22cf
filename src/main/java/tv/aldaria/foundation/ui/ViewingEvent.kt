package tv.aldaria.foundation.ui

import java.util.Calendar

/** Событие просмотра. */
data class ViewingEvent(
    val source: String,
    val itemId: String,
    val title: String,
    val topic: String?,
    val seconds: Long,
    val completed: Boolean = false,
    val hour: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
)
