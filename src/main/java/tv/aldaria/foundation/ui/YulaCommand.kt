/*
 * Turns spoken or typed Russian phrases into normalized text, channel-name keys and commands.
 * yulaText folds case, ё and separators and drops leading address words. yulaChannelName builds on
 * it with a fixed sequence of regex rewrites, and the matching functions compare those keys in
 * three tiers of decreasing strictness. yulaVoiceCommand normalizes on its own, then tries an
 * exact phrase table, volume, seek, page, search and text-input patterns in that order, and
 * otherwise falls back to a channel name. All tables are immutable top-level values, so no
 * function keeps state between calls.
 */
package tv.aldaria.foundation.ui

private val yulaSeparators = Regex("")

/**
 * Removes one or more leading address or politeness words, each followed by whitespace. Callers
 * append a space first, so a phrase made only of such words becomes empty, e.g. "юла пожалуйста "
 * -> "".
 */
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

/**
 * The address words are stripped last, after lowercasing and the ё->е fold, because the pattern
 * only lists lowercase forms spelled with е.
 */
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
    // Each number word becomes its 1-based position in yulaNumbers. This runs before the later
    // patterns, so they see digits rather than words.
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

/**
 * Normalizes every name and then delegates. The returned indices point into names, so callers can
 * map them back to the original list.
 */
fun yulaChannelMatches(query: String, names: List<String>): List<Int> {
    val normalized = names.map { name ->
        yulaChannelName(name).removeSuffix("").trim()
    }
    return yulaNormalizedChannelMatches(query, normalized)
}

/**
 * Returns the indices of the first non-empty tier: exact key equality, then titles containing
 * every query word in any order, then titles with the same word count whose words are pairwise
 * close. A blank query returns no matches.
 */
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
        // This tier compares words by position, so a reordered title never matches here, although
        // the previous tier would have caught it.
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
    // A length gap above one already forces an edit distance above one, so the table is not built.
    if (kotlin.math.abs(left.length - right.length) > 1) return false
    // Levenshtein distance kept in two rolling rows; previous[y] holds the distance between the
    // first x letters of left and the first y of right. Example: "канал" vs "канап" ends at 1, so
    // they match.
    var previous = IntArray(right.length + 1) { it }
    for (x in left.indices) {
        val current = IntArray(right.length + 1)
        current[0] = x + 1
        for (y in right.indices) {
            // The three terms are insertion, deletion, and a match or substitution.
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

// Punctuation between words and at the ends; inside a word ("тв-3") it stays part of the name.
private val yulaCommandNoise = Regex("""[^\p{L}\p{N}%]*\s[^\p{L}\p{N}%]*|^[^\p{L}\p{N}%]+|[^\p{L}\p{N}%]+$""")
/**
 * Keys must already be in the form yulaVoiceCommand looks up: lowercase, е for ё, single spaces.
 * Each phrase maps to its own command with the given text.
 */
private val yulaExactCommands: Map<String, YulaVoiceCommand> = buildMap {
    fun put(kind: String, vararg phrases: String, text: String = "") = phrases.forEach { put(it, YulaVoiceCommand(kind, text)) }
    put("REPLY", "помощь", "помоги", "что ты умеешь", "что умеешь", "команды", "справка",
        text = "Скажите: «включи Матч ТВ», «найди комедию», «громче», «пауза», «на главную» или «назад».")
    put("REPLY", "привет", "здравствуй", "здравствуйте", text = "Привет! Назовите канал или команду.")
    put("REPLY", "отмена", "отмени", "не надо", "нет", "забудь", "отмени выбор", text = "Хорошо, выбор отменён")
    put("MENU", "меню", "открой меню", "покажи меню")
    put("OK", "ок", "окей", "ok", "okay", "нажми ок", "выбери", "выбрать", "подтверди")
    put("UP", "вверх", "выше")
    put("DOWN", "вниз", "ниже")
    put("LEFT", "влево", "налево")
    put("RIGHT", "вправо", "направо")
    put("BACK", "назад", "вернись", "вернись назад", "выйди", "выход")
    put("VOLUME_DOWN", "тише", "потише", "сделай тише", "убавь звук", "убавь громкость", "уменьши громкость")
    put("VOLUME_UP", "громче", "погромче", "сделай громче", "прибавь звук", "прибавь громкость", "увеличь громкость")
    put("MUTE", "выключи звук", "отключи звук", "убери звук", "без звука")
    put("UNMUTE", "включи звук", "верни звук")
    put("PAUSE", "пауза", "поставь на паузу", "стоп", "останови", "остановить")
    put("PLAY", "играй", "плей", "продолжи", "продолжай", "воспроизведи", "сними с паузы", "смотреть дальше")
    put("NEXT", "следующий", "следующий канал", "дальше", "переключи дальше")
    put("PREVIOUS", "предыдущий", "предыдущий канал")
    put("EPG", "программа", "программа передач", "телепрограмма", "телегид", "гид", "что идет")
    put("ARCHIVE", "архив", "открой архив")
    put("LIVE", "прямой эфир", "эфир", "в эфир", "вернись в эфир")
    put("FAVORITE_ADD", "добавь в избранное", "в избранное")
    put("FAVORITE_REMOVE", "убери из избранного", "удали из избранного")
    put("GLOBAL_ADD", "добавь в общий список", "в общий список")
    put("GLOBAL_REMOVE", "убери из общего списка", "удали из общего списка")
    put("QUALITY", "качество", "качество видео", "смени качество")
    put("AUDIO", "звуковая дорожка", "аудиодорожка", "дорожка", "смени дорожку", "озвучка")
    put("CLEAR_TEXT", "очисти", "очисти поле", "сотри", "сотри текст", "удали текст")
    // For PAGE, the text carries the page identifier rather than a reply.
    put("PAGE", "продолжи фильм", "продолжить фильм", "продолжить просмотр", text = "CONTINUE_MOVIE")
    put("PAGE", "на главную", "домой", text = "HOME")
}
/**
 * Looked up after one leading verb has been removed, e.g. "открой настройки" -> "настройки" ->
 * SETTINGS.
 */
private val yulaPages = mapOf(
    "главная" to "HOME", "главную" to "HOME", "главный экран" to "HOME",
    "настройки" to "SETTINGS", "поиск" to "SEARCH", "последний канал" to "LAST_CHANNEL",
    "ассистент" to "AI", "помощник" to "AI", "рекомендации" to "AI", "ии" to "AI",
    "телевидение" to "TV", "тв" to "TV", "каналы" to "TV", "список каналов" to "TV",
    "аниме" to "ANIME", "лампа" to "LAMPA", "lampa" to "LAMPA", "лампу" to "LAMPA",
    "ночное кино" to "NIGHT", "ночной кинотеатр" to "NIGHT", "профиль" to "PROFILE", "профили" to "PROFILE",
    "лицензия" to "LICENSE", "лицензию" to "LICENSE", "кино" to "CINEMA", "фильмы" to "CINEMA", "кинотеатр" to "CINEMA",
)
private val yulaPageVerb = Regex("""^(?:открой|покажи|перейди в|перейди на|зайди в|включи|иди в|иди на|на|в)\s+""")
/**
 * Accepts up to three digits; the value is clamped later, so "громкость на 150" sets 100.
 */
private val yulaVolumeSet = Regex("""^(?:установи |сделай |поставь )?(?:громкость|звук)(?: на)? (\d{1,3})(?: ?%| процент\S*)?$""")
private val yulaSeek = Regex("""^(?:перемотай |промотай |мотай )?(вперед|назад)(?: на (\d{1,4}|одну|минуту|пол минуты|полминуты)(?: (секунд\S*|сек|минут\S*|мин))?)?$""")
private val yulaSearch = Regex("""^(?:найди|найти|поищи|ищи|поиск|хочу посмотреть)\s+(.+)$""")
/**
 * Matched against the raw phrase with its own address prefix, so the typed text keeps its original
 * case and punctuation.
 */
private val yulaInput = Regex("""^\s*(?:(?:эй|юла|юля|пожалуйста)[\s,!.]+)*(?:введи|напиши|набери|впиши)\s+(.+)$""", RegexOption.IGNORE_CASE)
private val yulaChannelVerb = Regex("""^(?:включи|переключи на|переключи|поставь|открой|покажи|давай|хочу|канал)\s+""")

/**
 * Parses a phone or voice phrase into the command YulaHub.execute runs. Numbers, ordinals and any
 * other short phrase come out as CHANNEL (a channel name or a dialogue answer), long phrases as UNKNOWN.
 */
fun yulaVoiceCommand(raw: String): YulaVoiceCommand {
    // Punctuation between words becomes a space, so "громче!" and "громче" hit the same table key.
    val s = yulaAddress.replace(raw.lowercase().replace('ё', 'е').replace(yulaCommandNoise, " ").trim() + " ", "").trim()
    if (s.isEmpty()) return YulaVoiceCommand("REPLY", "Слушаю. Назовите канал или команду.")
    // The exact table is checked first, so a bare "назад" means BACK even though yulaSeek would
    // also match it.
    yulaExactCommands[s]?.let { return it }
    yulaVolumeSet.find(s)?.let { return YulaVoiceCommand("VOLUME_SET", value = it.groupValues[1].toInt().coerceIn(0, 100)) }
    yulaSeek.find(s)?.let { match ->
        val (direction, amount, unit) = match.destructured
        val minutes = unit.startsWith("мин") || amount == "минуту"
        // Example: "вперед на 2 минуты" gives count 2 with minutes true, so 120 s. "назад на
        // полминуты" stays at 30 and becomes -30. A bare "вперед" defaults to 30 s.
        val count = when (amount) { "" -> 30; "одну", "минуту" -> 1; "пол минуты", "полминуты" -> 30; else -> amount.toInt() }
        val seconds = if (minutes && amount != "пол минуты" && amount != "полминуты") count * 60 else count
        return YulaVoiceCommand("SEEK", value = if (direction == "назад") -seconds else seconds)
    }
    yulaPages[yulaPageVerb.replace(s, "")]?.let { return YulaVoiceCommand("PAGE", it) }
    // Search is tried before channel parsing: "найди комедию" gives SEARCH "комедию".
    yulaSearch.find(s)?.let { return YulaVoiceCommand("SEARCH", it.groupValues[1].trim()) }
    yulaInput.find(raw)?.let { return YulaVoiceCommand("INPUT", it.groupValues[1].trim()) }
    var name = s
    // Strips channel verbs repeatedly until nothing changes: "включи канал тнт" -> "канал тнт" ->
    // "тнт".
    while (true) name = yulaChannelVerb.replace(name, "").takeIf { it != name } ?: break
    // Phrases longer than six words are treated as UNKNOWN rather than as channel names.
    return if (name.isNotBlank() && name.split(' ').size <= 6) YulaVoiceCommand("CHANNEL", name)
    else YulaVoiceCommand("UNKNOWN")
}
