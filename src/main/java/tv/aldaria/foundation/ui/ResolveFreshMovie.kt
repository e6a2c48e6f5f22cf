/*
 * Reloads a movie's playback data. aniliberty and animevost go to their own source, which must be
 * enabled. Every other source uses automatic resolution keyed by the selected stream's
 * translation, season and episode.
 */
package tv.aldaria.foundation.ui

internal suspend fun resolveFreshMovie(
    movie: CinemaMovie,
    store: CinemaStore,
    selected: CinemaStream,
): CinemaMovie {
    if (movie.sourceId in setOf("aniliberty", "animevost")) {
        // Throws when that source is missing or disabled.
        return CinemaRepository.resolve(store.sources().firstOrNull { it.enabled && it.id == movie.sourceId } ?: error("Источник отключён"), movie)
    }
    return CinemaRepository.resolveAuto(store.sources(), movie, selected.translation, selected.season, selected.episode)
}
