/*
 * The profile, and so the file, is resolved once at construction; a later profile switch needs a
 * new instance.
 */
package tv.aldaria.foundation.ui

import android.content.Context

/** Предпочтение воспроизведения хранится отдельно для каждого профиля TV. */
class LampaPlayerPreferences(context: Context) {
    private val prefs = context.getSharedPreferences(
        "a4_lampa_player_${AiProfiles.active(context).name}",
        Context.MODE_PRIVATE,
    )

    fun read(): LampaPlayerChoice? = LampaPlayerChoice.decode(prefs.getString("choice", null))

    fun save(choice: LampaPlayerChoice?) {
        val editor = prefs.edit()
        // Saving null removes the key, so read returns null afterwards.
        if (choice == null) editor.remove("choice") else editor.putString("choice", choice.encoded())
        editor.apply()
    }
}
