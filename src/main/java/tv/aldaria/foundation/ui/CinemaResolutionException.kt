/*
 * Defines an IOException that also carries a list of string codes.
 */
package tv.aldaria.foundation.ui

import java.io.IOException

class CinemaResolutionException(
    val codes: List<String>,
    cause: Throwable?,
) : IOException("Не удалось получить видео", cause)
