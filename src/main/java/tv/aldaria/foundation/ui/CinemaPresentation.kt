/*
 * Builds user-facing labels for cinema sources, picks which sources feed the catalogue, and
 * decides whether a provider's title names the same film. Labels come from a fixed id-to-alias
 * table or from a source's position in a list. Title matching cleans both sides with cleanTitle
 * and then compares them exactly.
 */
package tv.aldaria.foundation.ui

internal fun cinemaSourceAlias(source: CinemaSource): String = when (source.id) {
    "night_tmdb" -> "Источник1"
    "night_cinemeta" -> "Источник2"
    "cdnvideohub" -> "Источник3"
    "collaps" -> "Источник4"
    "aniliberty" -> "Источник5"
    "animevost" -> "Источник6"
    else -> "Источник"
}

internal fun cinemaSourceLabel(source: CinemaSource): String = cinemaSourceAlias(source)

/**
 * Numbers by position, not by id: the third source in the list becomes "Источник3", and an id
 * absent from the list gets the bare "Источник".
 */
internal fun cinemaSourceLabel(source: CinemaSource, sources: List<CinemaSource>): String {
    val index = sources.indexOfFirst { it.id == source.id }
    return if (index < 0) "Источник" else "Источник${index + 1}"
}

internal fun cinemaIsAnime(genres: String): Boolean =
    genres.contains("аниме", ignoreCase = true) || genres.contains("anime", ignoreCase = true)

internal fun cinemaCatalogueSources(sources: List<CinemaSource>): List<CinemaSource> =
    sources.filter {
        // A source passes only when it is enabled and its type is one of these six.
        it.enabled && it.type in listOf("night_tmdb", "night_cinemeta", "aniliberty", "m3u", "json", "msx")
    }

internal fun cinemaSourceStatusLabel(source: CinemaSource): String =
    cinemaSourceLabel(source) + if (source.enabled) " · Включён" else " · Отключён"

// Strips season/episode suffixes (for series) and a trailing year before normalising the title.
private fun cleanTitle(movie: CinemaMovie, value: String): String {
    var text = value.trim()
    if (movie.contentType == "tv") {
        text = text.replace(Regex("""(?i)\s*(?:\(\s*\d+\s*сезон(?:а|ов)?\s*\)|\d+\s*сезон(?:а|ов)?)\s*(?:[-–—:·]?\s*\d+\s*сери(?:я|и|й))?\s*$"""), "")
        text = text.replace(Regex("""(?i)\s*[-–—:·]\s*\d+\s*сери(?:я|и|й)\s*$"""), "")
        text = text.replace(Regex("""(?i)\s*\(\s*season\s+\d+\s*\)\s*(?:[-–—:·]?\s*episode\s+\d+)?\s*$"""), "")
    }
    text = text.replace(Regex("""\s*\(\d{4}\)\s*$"""), "")
    return cinemaSearchNormal(text)
}

/**
 * Blank titles are skipped, so if both title and originalTitle are blank nothing can match and the
 * result is false. For example, a series titled "Show" matches a provider's "Show 2 сезон" because
 * the suffix is stripped before comparison.
 */
internal fun cinemaProviderTitleMatches(movie: CinemaMovie, title: String): Boolean {
    val sourceTitles = listOf(movie.title, movie.originalTitle)
        .filter { it.isNotBlank() }
        .map { cleanTitle(movie, it) }
    val providerTitle = cleanTitle(movie, title)
    return sourceTitles.any { it == providerTitle }
}
