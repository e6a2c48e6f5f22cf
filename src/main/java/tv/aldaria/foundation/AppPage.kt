/*
 * Enumerates fifteen fixed page identifiers, from HOME through RECOMMENDED.
 */
package tv.aldaria.foundation

enum class AppPage {
    HOME, LICENSE, YULA, LAMPA, NIGHT, ANIME, PROFILE, SETTINGS,
    TV, CINEMA, AI, SEARCH,
    LAST_CHANNEL, CONTINUE_MOVIE, RECOMMENDED
}
