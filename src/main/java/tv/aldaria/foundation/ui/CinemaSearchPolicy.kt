/*
 * Helpers for catalog search: text is lowercased and 'ё' folded to 'е' before comparing, a title
 * matches when it contains every query word, matches get a rank, and a raw query becomes a search
 * intent that can route to actor or series search.
 */
package tv.aldaria.foundation.ui

fun cinemaSearchNormal(value: String) = value.lowercase().replace('ё', 'е').replace(Regex(""), " ").trim()

fun cinemaSearchQuery(value: String) = value.trim().replace(Regex("", RegexOption.IGNORE_CASE), "").trim().trim(*charArrayOf())

fun cinemaTitleMatches(title: String, query: String): Boolean {
    // Blank pieces are dropped, so an empty query yields no words and all() then matches every
    // title.
    val words = cinemaSearchNormal(query).split(*charArrayOf()).filter(String::isNotBlank)
    val normalizedTitle = cinemaSearchNormal(title)
    return words.all(normalizedTitle::contains)
}

fun cinemaSearchRank(title: String, query: String): Int {
    val normalizedTitle = cinemaSearchNormal(title)
    val normalizedQuery = cinemaSearchNormal(query)
    // Checks run strongest first: an exact match scores 1000, the query plus a space at the start
    // of the title scores 500, every word contained scores 200, and anything else scores 0.
    return when {
        normalizedTitle == normalizedQuery -> 1000
        normalizedTitle.startsWith("$normalizedQuery ") -> 500
        cinemaTitleMatches(title, query) -> 200
        else -> 0
    }
}

fun cinemaActorMatches(name: String, query: String): Boolean {
    val words = cinemaSearchNormal(name).split(*charArrayOf())
    return cinemaSearchNormal(query).split(*charArrayOf()).filter(String::isNotBlank).all { term ->
        val base = if (term.length > 4) term.replace(Regex("(ом|ем|ым|им|ой|а|я)$"), "") else term
        words.any { it.startsWith(base) }
    }
}

fun cinemaSearchIntent(raw: String, requested: String = "CATALOG"): CinemaSearchIntent {
    val query = cinemaSearchQuery(raw)
    // A TITLE request skips intent detection and keeps the whole query.
    if (requested == "TITLE") return CinemaSearchIntent(query, requested)
    Regex("", RegexOption.IGNORE_CASE).matchEntire(query)?.takeIf { it.groupValues.size > 1 }?.let {
        return CinemaSearchIntent(it.groupValues[1].trim(), "ACTOR")
    }
    // A leading 'сериал' or 'сериалы' followed by whitespace turns the rest of the query into a
    // SERIES search.
    Regex("^сериалы?\\s+(.+)$", RegexOption.IGNORE_CASE).matchEntire(query)?.let {
        return CinemaSearchIntent(it.groupValues[1].trim(), "SERIES")
    }
    return CinemaSearchIntent(query, requested)
}

fun cinemaActorSearchFallback(query: String) = query.split(*charArrayOf()).joinToString(" ") { word ->
    when {
        word.length > 4 && word.endsWith("", true) -> word.dropLast(2)
        word.length > 4 && word.endsWith("", true) -> word.dropLast(2)
        else -> word
    }
}
