/*
 * Holds one channel entry with stream, EPG and catchup settings, plus a derived lowercase identity
 * key.
 */
package tv.aldaria.foundation.ui

import java.util.Locale

data class M3uChannel(
    val name: String,
    val url: String,
    val group: String = "Без категории",
    val logo: String = "",
    val tvgId: String = "",
    val tvgName: String = "",
    val headers: Map<String, String> = emptyMap(),
    val catchup: String = "",
    val catchupSource: String = "",
    val catchupDays: Int = 0,
    val epgShiftMinutes: Int = 0,
    val catchupCorrectionMinutes: Int = 0
) {
    /**
     * Computed once at construction: a non-blank tvgId wins, else the lowercased name minus
     * occurrences of both patterns.
     */
    val identity: String = if (tvgId.isNotBlank()) {
        tvgId.lowercase(Locale.ROOT)
    } else {
        name.lowercase(Locale.ROOT)
            .replace(channelQualityPattern, "")
            .replace(channelNamePattern, "")
    }
    val streamUrl: String get() = url
}
