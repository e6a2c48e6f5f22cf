package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import tv.aldaria.foundation.R

/** Per-profile look preferences: managed-profile gender and the playful motion. Read live by the theme. */
internal object ProfileAppearance {
    private fun prefs(c: Context) = c.getSharedPreferences("a4_profile_appearance", Context.MODE_PRIVATE)
    /**
     * Child and adult profiles keep separate keys ("girl" and "woman"); both default to not
     * female.
     */
    fun female(c: Context, child: Boolean) = prefs(c).getBoolean(if (child) "girl" else "woman", false)
    fun setFemale(c: Context, child: Boolean, value: Boolean) {
        prefs(c).edit().putBoolean(if (child) "girl" else "woman", value).apply()
        AiProfiles.revision.value++  // notify observers of the profile change
    }
    // Playful motion: ON by default for children, OFF for adults; each
    // profile toggles its own.
    fun playful(c: Context) = prefs(c).getBoolean("playful_${AiProfiles.active(c).name}", AiProfiles.active(c) == ViewerKind.CHILD)
    /**
     * The key includes the active profile's name, so each profile stores its own toggle. The
     * revision bump makes playfulTheme read it again.
     */
    fun setPlayful(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("playful_${AiProfiles.active(c).name}", value).apply()
        AiProfiles.revision.value++
    }
    /** Avatar drawable for the active profile (read synchronously). */
    fun avatar(c: Context): Int = if (AiProfiles.active(c) == ViewerKind.CHILD)
        /**
         * Children pick girl or boy from the child flag; every other profile picks woman or man
         * from the adult flag.
         */
        if (female(c, true)) R.drawable.art56_avatar_girl else R.drawable.art56_avatar_boy
    else if (female(c, false)) R.drawable.art56_avatar_woman else R.drawable.art56_avatar_man
}

/**
 * Whether the playful "toy" look should show for the ACTIVE profile. Reading
 * AiProfiles.revision subscribes Compose to profile changes, so consumers
 * recompose when the profile — or its toggle — changes.
 */
@Composable fun playfulTheme(): Boolean {
    val c = LocalContext.current
    val revision by AiProfiles.revision.collectAsState()
    // The value is re-read only when revision changes, so prefs written without a bump stay
    // invisible here.
    return remember(revision) { ProfileAppearance.playful(c) }
}
