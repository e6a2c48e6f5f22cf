/*
 * Converts a playback choice to and from one string: "native" and "lampa" map to shared constants,
 * and an external player's component follows an "external:" prefix.
 */
package tv.aldaria.foundation.ui

import android.content.ComponentName

data class LampaPlayerChoice(
    val kind: String,
    val component: ComponentName? = null,
) {
    fun encoded(): String = if (kind == "external") "external:${requireNotNull(component).flattenToString()}" else kind

    companion object {
        val Native = LampaPlayerChoice("native")
        val Web = LampaPlayerChoice("lampa")

        fun decode(raw: String?): LampaPlayerChoice? = when {
            raw == "native" -> Native
            raw == "lampa" -> Web
            // Component text that cannot be parsed decodes to null, as does any unknown string.
            raw?.startsWith("external:") == true -> ComponentName.unflattenFromString(raw.removePrefix("external:"))
                ?.let { LampaPlayerChoice("external", it) }
            else -> null
        }
    }
}
