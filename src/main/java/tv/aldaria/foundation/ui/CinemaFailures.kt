/*
 * Maps load and playback failures to short codes such as DNS or HTTP 404, then to user-facing
 * Russian phrases. Both message builders split comma-joined codes, drop repeats and join the
 * phrases with " · ".
 */
package tv.aldaria.foundation.ui

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Branch order matters. The HTTP, DNS, timeout and TLS exceptions are all IOExceptions, so they
 * come before the NETWORK branch, and the cause check comes before them. An HTTP exception
 * wrapping a SocketTimeoutException therefore becomes TIMEOUT.
 */
internal fun cinemaFailureLabel(error: Throwable): String = when (error) {
    is CinemaResolutionException -> error.codes.flatMap { it.split(',') }.distinct().joinToString(",")
    is CinemaContentException -> error.code
    // Only a cause that has a label of its own is followed; a certificate or system error cause
    // leaves the label to the I/O exception that wraps it.
    is IOException if error.cause.let { it !== error && (it is IOException || it is TimeoutCancellationException ||
        it is CinemaContentException) } -> cinemaFailureLabel(error.cause!!)
    is CinemaHttpException -> "HTTP ${error.status}"
    is UnknownHostException -> "DNS"
    is SocketTimeoutException, is TimeoutCancellationException -> "TIMEOUT"
    is SSLException -> "TLS"
    is IOException -> "NETWORK"
    else -> "FORMAT"
}

internal fun cinemaLoadMessage(
    hasCards: Boolean,
    failed: Boolean,
    codes: List<String> = emptyList(),
): String? {
    if (!failed) return null
    // An entry may hold several comma-separated codes. After trimming and dropping blanks and
    // repeats, only the first three are shown, so ["HTTP 503,DNS", "DNS"] yields two reasons.
    val reasons = codes.flatMap { it.split(',') }
        .map(String::trim).filter(String::isNotBlank).distinct().take(3)
        .joinToString(" · ") { code -> when {
            code == "NETWORK" -> "сетевая ошибка"
            code == "TIMEOUT" -> "истёк срок ожидания ответа"
            code == "DNS" -> "не удалось определить адрес сервиса"
            code == "TLS" -> "ошибка защищённого соединения"
            code == "FORMAT" -> "не удалось прочитать ответ каталога"
            code.matches(Regex("HTTP \\d{3}")) -> "сервис ответил $code"
            code.startsWith("CACHE") -> "показаны сохранённые данные"
            else -> "сервис временно недоступен"
        } }
    val lead = if (hasCards) "Не удалось обновить часть каталога. Загруженные карточки сохранены."
    else "Каталог сейчас не загрузился."
    // Without any usable code, the message ends in a retry prompt.
    return if (reasons.isBlank()) "$lead Повторите попытку." else "$lead Причина: $reasons."
}

/**
 * Unlike cinemaLoadMessage, codes are neither trimmed nor capped at three, and any unlisted code,
 * including CACHE ones, gets the generic phrase.
 */
internal fun cinemaPlaybackFailureMessage(stage: String, error: Throwable): String =
    "$stage: " + cinemaFailureLabel(error).split(',').distinct().joinToString(" · ") { when {
        it == "NETWORK" -> "ошибка соединения"
        it == "TIMEOUT" -> "истекло время ожидания"
        it == "DNS" -> "адрес сервиса не найден"
        it == "TLS" -> "ошибка защищённого соединения"
        it == "FORMAT" -> "ответ сервиса не распознан"
        it == "PLAYER_FORMAT" -> "не удалось прочитать данные плеера"
        it == "MANIFEST_FORMAT" -> "не удалось прочитать видеоманифест"
        it == "NON_VIDEO" -> "сервис вернул страницу вместо видео"
        it == "IDENTITY" -> "источник вернул другой фильм"
        it.startsWith("HTTP ") -> "сервис ответил $it"
        else -> "сервис не ответил"
    } } + ". Повторите проверку."

/**
 * Either ID is enough. kinopoiskId needs one or more digits only, and imdbId needs tt plus 6 to 12
 * digits, so an empty kinopoiskId with imdbId tt0111161 passes.
 */
internal fun cinemaHasPlaybackIdentity(movie: CinemaMovie): Boolean =
    movie.kinopoiskId.matches(Regex("\\d+")) || movie.imdbId.matches(Regex("tt\\d{6,12}"))
