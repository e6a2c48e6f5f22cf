package tv.aldaria.foundation.ui

private val yulaSeparators = Regex("")

private val yulaAddress = Regex("""^(?:(?:эй|эй юла|юла|юля|юлла|пожалуйста|будь добра|будь добр)\s+)+""")
private val yulaPattern0 = Regex("")
private val yulaPattern1 = Regex("")
private val yulaPattern2 = Regex("")
private val yulaPattern3 = Regex("")
private val yulaPattern4 = Regex("")
private val yulaPattern5 = Regex("")
private val yulaPattern6 = Regex("")
private val yulaNumberWords = Regex("")

private val yulaNumbers = listOf(
    "", "", "", "",
    "", "", "",
    "", ""
)

private val yulaSts = Regex("")
private val yulaTnt = Regex("")
private val yulaTwoByTwo = Regex("")

fun yulaText(raw: String): String {
    return raw
        .lowercase()
        .replace('ё', 'е')
        .replace(yulaSeparators, " ")
        .trim()
        .let { text -> yulaAddress.replace("$text ", "").trim() }
}

fun yulaChannelName(raw: String): String {
    var text = yulaText(raw)
    text = yulaTwoByTwo.replace(text, "")
    text = yulaSts.replace(text, "")
    text = yulaTnt.replace(text, "")
    text = yulaNumberWords.replace(text) { match ->
        (yulaNumbers.indexOf(match.value) + 1).toString()
    }
    text = yulaPattern0.replace(text, "")
    text = yulaPattern1.replace(text, "")
    text = yulaPattern2.replace(text, "1")
    text = yulaPattern3.replace(text, "2")
    text = yulaPattern4.replace(text, "3")
    text = yulaPattern5.replace(text, "")
    text = yulaPattern6.replace(text, " ")
    return text.trim()
}

fun yulaChannelMatches(query: String, names: List<String>): List<Int> {
    val normalized = names.map { name ->
        yulaChannelName(name).removeSuffix("").trim()
    }
    return yulaNormalizedChannelMatches(query, normalized)
}

fun yulaNormalizedChannelMatches(query: String, normalized: List<String>): List<Int> {
    val exact = yulaChannelName(query).removeSuffix("").trim()
    if (exact.isBlank()) return emptyList()

    var candidates = normalized.indices.filter { normalized[it] == exact }
    if (candidates.isNotEmpty()) return candidates

    val queryWords = exact.split(*charArrayOf())
    candidates = normalized.indices.filter { index ->
        val title = normalized[index].split(*charArrayOf())
        queryWords.all(title::contains)
    }
    if (candidates.isNotEmpty()) return candidates

    return normalized.indices.filter { index ->
        val title = normalized[index].split(*charArrayOf())
        title.size == queryWords.size && queryWords.indices.all { wordIndex ->
            yulaNormalizedChannelMatchesClose(queryWords[wordIndex], title[wordIndex])
        }
    }
}

// Words of at least four letters without digits match when their edit distance is at most one.
private fun yulaNormalizedChannelMatchesClose(left: String, right: String): Boolean {
    if (left == right) return true
    if (left.length < 4 || right.length < 4) return false
    if (left.any(Char::isDigit) || right.any(Char::isDigit)) return false
    if (kotlin.math.abs(left.length - right.length) > 1) return false
    var previous = IntArray(right.length + 1) { it }
    for (x in left.indices) {
        val current = IntArray(right.length + 1)
        current[0] = x + 1
        for (y in right.indices) {
            current[y + 1] = minOf(
                current[y] + 1,
                previous[y + 1] + 1,
                previous[y] + if (left[x] == right[y]) 0 else 1
            )
        }
        previous = current
    }
    return previous[right.length] <= 1
}
