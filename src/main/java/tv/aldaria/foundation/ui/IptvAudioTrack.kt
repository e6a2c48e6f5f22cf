/*
 * Describes one audio track of a media3 TrackGroup and turns its label, language, codec and
 * channel count into a single readable line for a track picker.
 */
package tv.aldaria.foundation.ui

import androidx.media3.common.TrackGroup
import java.util.Locale

data class IptvAudioTrack(
    val group: TrackGroup,
    val trackIndex: Int,
    val label: String,
    val language: String,
    val mimeType: String,
    val codec: String,
    val channelCount: Int,
    val sampleRate: Int,
    val supported: Boolean,
    val selected: Boolean,
) {
    /**
     * Parts are added in the order label, language, codec, channels. distinct() then drops
     * repeats, so a label equal to the language name shows once. The parts are joined with a
     * bullet: label "Main", blank language, "audio/ac3" and 6 channels give "Main • AC-3 • 5.1".
     */
    val displayName: String
        get() = buildList {
            if (label.isNotBlank()) add(label)

            val rawLanguage = language.trim().lowercase()
            // These placeholder codes are treated the same as no language at all.
            if (rawLanguage.isNotBlank() && rawLanguage !in listOf("und", "unk", "?", "auto")) {
                val locale = Locale.forLanguageTag(rawLanguage)
                // Language names are rendered in Russian; if that comes back blank, the uppercased
                // code is shown instead.
                val localized = locale.getDisplayLanguage(Locale.forLanguageTag("ru"))
                add(localized.ifBlank { rawLanguage.uppercase() })
            } else if (label.isBlank()) {
                // This is only added when the stream has neither a label nor a language.
                add("Язык не указан в потоке")
            }

            add(when {
                // "eac3" is tested before "ac3" because "audio/eac3" also contains "ac3" and would
                // otherwise be shown as AC-3.
                mimeType.contains("eac3", true) -> "E-AC-3"
                mimeType.contains("ac3", true) -> "AC-3"
                mimeType.contains("aac", true) || mimeType.contains("mp4a", true) -> "AAC"
                // MPEG mime types are too broad to name the codec, so the codec string picks the
                // layer.
                mimeType.contains("mpeg", true) -> when {
                    codec.contains("mp2", true) -> "MPEG Layer II"
                    codec.contains("mp3", true) -> "MP3"
                    codec.contains("mp1", true) -> "MPEG Layer I"
                    else -> "MPEG Audio"
                }
                mimeType.contains("dts", true) -> "DTS"
                mimeType.contains("opus", true) -> "Opus"
                mimeType.contains("vorbis", true) -> "Vorbis"
                // Unrecognised formats fall back to the raw codec string, then to the mime
                // subtype, e.g. "audio/x-foo" gives "x-foo".
                codec.isNotBlank() -> codec
                mimeType.isNotBlank() -> mimeType.substringAfterLast('/')
                else -> "Аудио"
            })

            // A count of zero or less adds nothing, and any unlisted count is shown as e.g. "3
            // ch".
            if (channelCount > 0) add(when (channelCount) {
                1 -> "Mono"
                2 -> "Stereo"
                6 -> "5.1"
                8 -> "7.1"
                else -> "$channelCount ch"
            })
        }.distinct().joinToString(" • ")
}
