package tv.aldaria.foundation.ui

import java.io.IOException

/**
 * I/O failure carrying the HTTP status and an optional response hint.
 */
internal class CinemaHttpException(
    val status: Int,
    val responseHint: String = "",
) : IOException("HTTP $status" + if (responseHint.isBlank()) "" else " · $responseHint")
