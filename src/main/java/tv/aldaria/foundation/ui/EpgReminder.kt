package tv.aldaria.foundation.ui

import org.json.JSONObject
import tv.aldaria.foundation.iptv.EpgProgram

// Напоминание о передаче в расписании: запись программы, канал из плейлиста и за сколько
// минут до начала сработать.
data class EpgReminder(
    val id: String,
    val channel: ChannelEntry,
    val program: EpgProgram,
    val advance: Int,
    val profile: ViewerKind,
    val playlistSignature: String = "",
) {
    // Момент, когда напоминание должно сработать (триггер будильника).
    val at: Long get() = program.startTime - advance * 60_000L

    /**
     * Program fields are written one by one. The profile is written by enum name, so renaming a
     * ViewerKind constant changes what saved reminders contain.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("entry", channel.json())
        .put("title", program.title)
        .put("description", program.description)
        .put("playlistSignature", playlistSignature)
        .put("start", program.startTime)
        .put("end", program.endTime)
        .put("channelId", program.channelId)
        .put("advance", advance)
        .put("profile", profile.name)
}
