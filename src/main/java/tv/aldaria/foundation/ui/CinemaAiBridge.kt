package tv.aldaria.foundation.ui

object CinemaAiBridge {
    /**
     * This is null until assigned, so callers must handle its absence.
     */
    var provider: CinemaAiProvider? = null
}
