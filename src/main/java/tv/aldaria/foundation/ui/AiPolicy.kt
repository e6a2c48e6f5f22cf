/*
 * Turns free-form viewer requests into an AiIntent and decides which catalogs to search for it.
 * Every entry point first normalizes text through aiText, so keyword lists and regexes run on
 * lowercased, ё-folded, space-collapsed text. parseAiIntent wraps parseAiIntentCore, which tries
 * its rules in a fixed order and returns at the first match; the wrapper may turn the result into
 * RECOMMEND and then stamps tvOnly. aiShowTvSearch and aiLoadCinema only read the finished intent,
 * while title matching and the adult check reuse the same normalization.
 */
package tv.aldaria.foundation.ui

private val aiPunctuation = Regex("")
private val aiWhitespace = Regex("")

/**
 * Lowercasing runs before the ё fold so an uppercase Ё is folded too, and punctuation becomes
 * spaces before trim so it cannot leave stray edge spaces.
 */
fun aiText(text: String): String =
    text.lowercase()
        .replace('ё', 'е')
        .replace(aiPunctuation, " ")
        .trim()
        .replace(aiWhitespace, " ")

/**
 * Branches are checked top to bottom and the first hit wins, so text matching several lists gets
 * the earliest topic; null means no list matched.
 */
fun aiTopic(text: String): String? {
    val raw = aiText(text)
    return when {
        listOf("", "", "", "", "").any(raw::contains) -> "horror"
        listOf("", "", "", "").any(raw::contains) -> "kids"
        listOf("", "", "", "").any(raw::contains) -> "scifi"
        listOf("", "", "").any(raw::contains) -> "comedy"
        listOf("", "", "", "", "").any(raw::contains) -> "education"
        listOf("", "", "", "").any(raw::contains) -> "sport"
        listOf("", "").any(raw::contains) -> "music"
        listOf("", "news").any(raw::contains) -> "news"
        listOf("", "", "", "", "").any(raw::contains) -> "cinema"
        else -> null
    }
}

/**
 * The core parser gets the original text rather than raw because its quoted-title rule searches
 * for quote characters in the unnormalized input.
 */
fun parseAiIntent(text: String): AiIntent {
    val raw = aiText(text)
    val tvOnly = Regex("").containsMatchIn(raw)
    val parsed = parseAiIntentCore(text)
    val upgraded = if (
        tvOnly &&
        (raw.startsWith("") || raw in listOf("", "", "", "")) &&
        parsed.command != AiCommand.HELP
    ) {
        // copy keeps topic, excludeHorror and cinemaKind from the core result and only clears the
        // query.
        parsed.copy(command = AiCommand.RECOMMEND, query = "", wantsSimilar = raw.contains(""))
    } else {
        parsed
    }
    // The core parser never sets tvOnly, so it is applied here to whichever intent was chosen.
    return upgraded.copy(tvOnly = tvOnly)
}

/**
 * For LAST, FAVORITES, tvOnly, sport or news this returns true while aiLoadCinema returns false; a
 * plain FIND with no topic searches both.
 */
fun aiShowTvSearch(intent: AiIntent): Boolean =
    intent.tvOnly ||
        intent.command in setOf(AiCommand.FIND, AiCommand.FAVORITES, AiCommand.LAST) ||
        intent.topic in setOf("sport", "news")

/** Кинокаталог не грузим для ТВ-запросов, последнего и избранного, а также для спорта и новостей. */
fun aiLoadCinema(intent: AiIntent): Boolean =
    !intent.tvOnly &&
        intent.command !in setOf(AiCommand.LAST, AiCommand.FAVORITES) &&
        intent.topic !in setOf("sport", "news")

private fun parseAiIntentCore(text: String): AiIntent {
    val raw = aiText(text)
    val kid = listOf("без ужас", "без крови", "").any(raw::contains)
    // Kid requests drop the topic, so "мультик без ужасов" matches "без ужас" and does not get the
    // horror topic.
    val topic = if (kid) null else aiTopic(raw)

    // Leftmost match wins: "фильмы с актером николаем без ужасов" captures "актером николаем без
    // ужасов", loses "актером " and the trailing "без ужасов", leaving "николаем" with
    // excludeHorror set.
    Regex("""(?:с участием актера|с участием|с актером|с актрисой|с актерами|где (?:играет|снимается|снимался|снялся)|фильмы? с|кино с|что (?:нибудь|то) с|что посмотреть с)\s+(.+)""")
        .find(raw)?.groupValues?.get(1)?.let {
        return AiIntent(AiCommand.FIND, it.replace(Regex("""^(?:актером|актрисой)\s+"""), "").replace(Regex("""\s+без (?:ужасов|крови).*$"""), "").trim(), topic = topic, excludeHorror = kid, cinemaKind = CinemaLookupKind.ACTOR)
    }

    // The captured title cannot contain the closing quote characters, so re-parsing a
    // whole-request title via parseAiIntent finds no quote and cannot recurse again.
    Regex("""[«"“]([^»"”]+)[»"”]""").find(text)?.groupValues?.get(1)?.let { title ->
        val quotedRaw = aiText(title)
        if (quotedRaw == raw) return parseAiIntent(title)
        return AiIntent(AiCommand.FIND, quotedRaw, excludeHorror = kid)
    }

    // "найди фильм про собаку" loses "найди " and then "фильм про ", giving the story query
    // "собаку".
    if (Regex("""(?:не помню (?:название|как)|по (?:описанию|сюжету)|фильм (?:где|в котором|про)|кино про|там (?:еще )?(?:был|была|были))""").containsMatchIn(raw)) {
        return AiIntent(
            AiCommand.FIND,
            raw.replace(Regex("""^(?:найди|ищи|покажи|хочу посмотреть)\s+"""), "").replace(Regex("""^фильм (?:где|в котором|про)\s+"""), ""),
            excludeHorror = kid,
            cinemaKind = CinemaLookupKind.STORY,
        )
    }

    // Only an exact match counts, so any extra word sends the request on to later rules.
    if (raw in listOf("", "нет другое", "", "еще варианты", "ещё варианты")) {
        return AiIntent(AiCommand.MORE)
    }

    if (raw.contains("") && raw.contains("")) {
        return AiIntent(AiCommand.CONTINUE_MOVIE)
    }

    if (raw.contains("") && raw.contains("")) {
        return AiIntent(AiCommand.LAST)
    }

    if (raw.contains("") || raw.contains("любимый канал")) {
        return AiIntent(AiCommand.FAVORITES)
    }

    if ((raw.contains("") || raw.contains("")) &&
        !Regex("").containsMatchIn(raw)
    ) {
        val examples = mapOf(
            "" to 0,
            "" to 0,
            "" to 1,
            "" to 1,
            "" to 2,
            "" to 2,
            "" to 3,
            "" to 4,
        )
        // mapOf keeps insertion order, so the first listed phrase found in the text wins;
        // otherwise "включи 3" gives the zero-based index 2.
        val ordinal = examples.entries.firstOrNull { raw.contains(it.key) }
            ?.value ?: Regex("""(?:включи|открой) (\d+)""").find(raw)?.groupValues?.get(1)?.toIntOrNull()?.minus(1)
        // With no ordinal found the request falls through to the remaining rules instead of
        // returning.
        if (ordinal != null) return AiIntent(AiCommand.OPEN_RESULT, resultIndex = ordinal)
    }

    if (raw.contains("") || raw.contains("") || raw.contains("не работает")) {
        // The normalized request is kept as the query.
        return AiIntent(AiCommand.HELP, query = raw)
    }

    if (kid || raw in listOf(
            "для ребенка",
            "мы с ребенком",
            "",
            "",
            "на полчаса",
        )
    ) {
        // Because topic is null for kid requests, REFINE carries only the horror exclusion in that
        // case.
        return AiIntent(AiCommand.REFINE, query = raw, topic = topic, excludeHorror = kid)
    }

    // These are substring checks, so any request containing one of the phrases is recommended even
    // when it also names a title.
    if (
        listOf(
            "что нибудь",
            "",
            "какой нибудь",
            "что мне",
            "не знаю",
            "",
            "",
            "на вечер",
            "что посмотреть",
            "что сейчас",
            "",
            "",
            "",
        ).any(raw::contains)
    ) {
        return AiIntent(AiCommand.RECOMMEND, "", topic = topic, excludeHorror = kid, wantsSimilar = raw.contains(""))
    }

    if (topic != null && listOf("", "", "", "", "", "", "", "").any(raw::contains) && !Regex("").containsMatchIn(raw)) {
        return AiIntent(AiCommand.RECOMMEND, topic = topic, excludeHorror = kid)
    }

    // Prefixes are stripped in layers: "хочу посмотреть фильм матрица" loses "хочу посмотреть "
    // and then "фильм ", leaving "матрица".
    val open = raw
        .replace(Regex("""^(?:пожалуйста )?(?:где (?:можно )?(?:посмотреть|смотреть)|на каком канале (?:идет|показывают)|найди (?:мне )?где посмотреть)\s+"""), "")
        .replace(Regex("""^(?:я )?(?:хочу (?:посмотреть|смотреть)|найди|найти|включи|открой|покажи|ищи|посмотреть)\s*"""), "")
        .replace(Regex("""^(?:фильм|кино|сериал|канал|телеканал|передачу)\s+"""), "")
        .trim()
        .split(*charArrayOf())
        .joinToString(" ") { word ->
            if (word in setOf("", "", "")) "" else word
        }

    // When stripping leaves nothing, the request is treated as a recommendation that keeps any
    // topic.
    if (open.isBlank()) {
        return AiIntent(AiCommand.RECOMMEND, topic = topic)
    }

    return AiIntent(AiCommand.FIND, open)
}

/** Точный поиск канала: все слова запроса есть в названии канала. */
internal fun aiChannelMatches(entry: ChannelEntry, query: String): Boolean = aiTitleMatches(entry.channel.name, query)

/**
 * Every stemmed query word must equal some stemmed title word, with order and extra title words
 * ignored, so "канал первый" matches "Первый канал"; a blank query returns false.
 */
fun aiTitleMatches(title: String, query: String): Boolean {
    val raw = aiText(title)
    val tokens = aiText(query).takeIf { it.isNotBlank() }?.split(*charArrayOf())?.map(::aiTitleMatchesStem)
        ?: return false
    val haystack = raw.split(*charArrayOf()).map(::aiTitleMatchesStem)
    return tokens.all { it in haystack }
}

/**
 * Грубая основа слова для сопоставления: у слов из строчной кириллицы длиной от четырёх букв
 * отрезается первое подходящее окончание, если после него остаётся не меньше трёх букв.
 */
private fun aiTitleMatchesStem(token: String): String {
    // ё lies outside а..я, but aiText has already folded it to е, so normalized Russian words
    // still reach the ending list; words with digits or Latin letters stay unchanged.
    if (token.length < 4 || token.any { it !in 'а'..'я' }) return token
    val endings = listOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "юю", "", "яя", "", "ее", "",
        "", "", "", "", "", "", "", "", "", "",
    )
    // List order decides which ending is removed when several fit.
    val suffix = endings.firstOrNull { token.endsWith(it) && token.length - it.length >= 3 } ?: return token
    return token.dropLast(suffix.length)
}

fun aiIsAdult(text: String): Boolean {
    // Substring markers are tested on text that is only lowercased, so symbols such as "+" in
    // "18+" reach the check unchanged.
    val raw = text.lowercase()
    val n = aiText(text)
    return listOf("xxx", "18+", "18 +", "", "", "adult").any(raw::contains) ||
        n.split(*charArrayOf()).any { it in setOf("xxx", "anal", "") }
}

/** Тема «cinema» включает также комедии, фантастику и ужасы. */
fun matchesAiTopic(wanted: String?, actual: String?): Boolean =
    wanted == actual || (wanted == "cinema" && actual in setOf("cinema", "comedy", "scifi", "horror"))
