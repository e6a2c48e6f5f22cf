/*
 * Stores the cinema entry destination as its enum name in a private preferences file, and read
 * falls back to CHOOSE.
 */
package tv.aldaria.foundation.ui

import android.content.Context

internal object CinemaEntrySettings {
    /**
     * An unknown stored name makes valueOf throw, and runCatching maps that to CHOOSE.
     */
    fun read(c: Context): CinemaDestination = runCatching {
        c.getSharedPreferences("a4_cinema_entry", Context.MODE_PRIVATE)
            .getString("destination", CinemaDestination.CHOOSE.name)
            ?.let { CinemaDestination.valueOf(it) }
    }.getOrNull() ?: CinemaDestination.CHOOSE
    fun write(c: Context, value: CinemaDestination) =
        c.getSharedPreferences("a4_cinema_entry", Context.MODE_PRIVATE)
            .edit().putString("destination", value.name).apply()
}
