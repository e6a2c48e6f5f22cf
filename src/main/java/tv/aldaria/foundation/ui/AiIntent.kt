/*
 * Pairs an AiCommand with its parameters; every other field has a default, so only the command
 * must be given.
 */
package tv.aldaria.foundation.ui

data class AiIntent(
    val command: AiCommand,
    val query: String = "",
    val topic: String? = null,
    val resultIndex: Int? = null,
    val excludeHorror: Boolean = false,
    val evening: Boolean = false,
    val cinemaKind: CinemaLookupKind = CinemaLookupKind.TITLE,
    val tvOnly: Boolean = false,
    val wantsSimilar: Boolean = false,
)
