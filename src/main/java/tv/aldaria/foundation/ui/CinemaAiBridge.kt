/*
 * A single mutable, process-wide provider slot that stays null until assigned.
 */
package tv.aldaria.foundation.ui

internal object CinemaAiBridge {
    var provider: CinemaAiProvider? = null
}
