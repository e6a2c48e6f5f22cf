package tv.aldaria.foundation.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.aldaria.foundation.iptv.EpgProgram

/**
 * Start and end of a programme, "20:00–21:30"; a programme on another day than [now] also gets its
 * date, "12.05 20:00–21:30".
 */
fun epgProgrammeStamp(program: EpgProgram, now: Long = System.currentTimeMillis()): String {
    val day = SimpleDateFormat("dd.MM", Locale.getDefault())
    val time = SimpleDateFormat("HH:mm", Locale.getDefault())
    val start = Date(program.startTime)
    val span = time.format(start) + "–" + time.format(Date(program.endTime))
    return if (day.format(start) == day.format(Date(now))) span else day.format(start) + " " + span
}
