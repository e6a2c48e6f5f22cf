/*
 * Builds cache-busting request URLs and turns HTTP error bodies into short diagnostic hints.
 * cinemaReadHttpErrorHint reads at most 4096 bytes and passes the decoded text to
 * cinemaHttpResponseHint, which keeps up to three distinct type or code values plus a dotted path
 * taken from a "loc" array. cinemaFetchFresh and cinemaFetchIdentity wrap fetches so that earlier
 * failures are attached as suppressed exceptions to the error that is finally thrown.
 */
package tv.aldaria.foundation.ui

import java.io.InputStream

/**
 * Uses '&' when a query already exists, so "a?x=1" with at=5 becomes "a?x=1&_=5".
 */
fun cinemaFreshRequest(url: String, at: Long = System.currentTimeMillis()): String =
    "$url${if ('?' in url) '&' else '?'}_=$at"

fun cinemaHttpResponseHint(body: String): String {
    val sample = body.take(4096)
    // Only "type" or "code" string values of 1 to 64 safe characters match, and duplicates are
    // removed before three are taken.
    val codes = Regex(""""(?:type|code)"\s*:\s*"([A-Za-z0-9_.-]{1,64})"""")
        .findAll(sample)
        .map { it.groupValues[1] }
        .distinct()
        .take(3)
        .toList()
    // For a first "loc" array of ["body","user","age"], this yields "body.user.age", joining up to
    // four quoted names.
    val location = Regex(""""loc"\s*:\s*\[([^]]{1,240})]""")
        .find(sample)
        ?.groupValues
        ?.get(1)
        ?.let { array ->
            Regex(""""([A-Za-z_][A-Za-z0-9_.-]{0,48})"""")
                .findAll(array)
                .map { it.groupValues[1] }
                .take(4)
                .joinToString(".")
        }
        .orEmpty()
    return (codes + location)
        .filter { it.isNotBlank() }
        .joinToString(" · ")
        .take(240)
}

fun cinemaReadHttpErrorHint(input: InputStream?): String {
    if (input == null) return ""
    val buffer = ByteArray(4096)
    var read = 0
    // A single read may return fewer bytes than asked for, so reading loops until the buffer is
    // full or the stream returns 0 or -1.
    while (read < buffer.size) {
        val next = input.read(buffer, read, buffer.size - read)
        if (next <= 0) break
        read += next
    }
    return cinemaHttpResponseHint(String(buffer, 0, read, Charsets.UTF_8))
}

/**
 * Запрашивает URL с cache-buster параметром и заголовками no-cache. Если сервер
 * отвечает 400/404/405/422, повторяет запрос один раз без параметра; остальные
 * HTTP-коды пробрасываются как есть.
 */
suspend fun cinemaFetchFresh(url: String, headers: Map<String, String>, timeoutMs: Int): String {
    val forBodyInspection = headers + mapOf(
        "Cache-Control" to "no-cache",
        "Pragma" to "no-cache",
    )
    return try {
        CinemaRepository.fetch(cinemaFreshRequest(url), forBodyInspection, timeoutMs)
    } catch (error: CinemaHttpException) {
        // Other statuses are rethrown without a retry.
        if (error.status !in setOf(400, 404, 405, 422)) throw error
        try {
            CinemaRepository.fetch(url, forBodyInspection, timeoutMs)
        } catch (retryError: Exception) {
            // The retry's failure is the one thrown, and it carries the first error.
            retryError.addSuppressed(error)
            throw retryError
        }
    }
}

/**
 * Перебирает идентификаторы по порядку. Ответ 404 переходит к следующему
 * идентификатору; любая другая ошибка или 404 на последнем прерывает поиск,
 * а предыдущие 404 прикрепляются к ней как подавленные.
 */
suspend fun cinemaFetchIdentity(
    lookups: List<String>,
    fetch: suspend (String) -> String,
): String {
    require(lookups.isNotEmpty()) { "В карточке нет точного идентификатора фильма" }
    val notFound = mutableListOf<CinemaHttpException>()
    lookups.forEachIndexed { index, lookup ->
        try {
            // forEachIndexed is inline, so this return exits the whole function.
            return fetch(lookup)
        } catch (error: CinemaHttpException) {
            if (error.status == 404 && index != lookups.lastIndex) {
                notFound += error
            } else {
                notFound.forEach(error::addSuppressed)
                throw error
            }
        }
    }
    error("Источник не нашёл фильм")
}
