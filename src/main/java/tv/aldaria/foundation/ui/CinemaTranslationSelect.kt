/*
 * Click handler that sets the chosen translation, points season and episode at a stream that
 * exists for it, then clears the pick text.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CinemaTranslationSelect(
    private val t: String,
    private val translation: MutableState<String>,
    private val resolved: MutableState<CinemaMovie>,
    private val season: MutableIntState,
    private val episode: MutableIntState,
    private val pick: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        translation.value = t
        // Requires at least one stream with translation t, otherwise first throws
        // NoSuchElementException.
        val tm = resolved.value.streams.first { it.translation == t }
        // Keep the current season/episode if the chosen translation has it, otherwise jump to its first stream.
        val keep = resolved.value.streams.any {
            it.translation == t && it.season == season.intValue && it.episode == episode.intValue
        }
        // E.g. at season 2 episode 5 with t having only season 1 streams, both jump to tm's
        // values.
        if (!keep) {
            season.intValue = tm.season
            episode.intValue = tm.episode
        }
        pick.value = ""
    }
}
