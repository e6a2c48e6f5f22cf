package tv.aldaria.foundation.ui

import android.content.Context
import org.json.JSONObject

internal object CinemaPlaybackHistory {
    /**
     * Both stores are merged newest first. Entries without "a4_updated" count as 0 and sort last.
     */
    fun history(c: Context, profile: ViewerKind = AiProfiles.active(c)): List<JSONObject> =
        (LampaMemory.history(c, profile) + NativeCinemaMemory.history(c, profile))
            .sortedByDescending { it.optLong("a4_updated") }

    /**
     * Most recently updated entry not marked completed, or null.
     */
    fun unfinished(c: Context, profile: ViewerKind = AiProfiles.active(c)): JSONObject? =
        history(c, profile).firstOrNull { !it.optBoolean("a4_completed") }
}
