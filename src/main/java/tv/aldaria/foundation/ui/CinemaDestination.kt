/*
 * Lists the cinema destinations, and each one carries its display title.
 */
package tv.aldaria.foundation.ui

enum class CinemaDestination(val title: String) {
    CHOOSE("Показывать выбор"),
    NATIVE("НОЧЬ | Кино"),
    LAMPA("Lampa"),
    TORRENTS("Торренты · TorrServer"),
    ANIME("Аниме"),
}
