/*
 * Finds an ISO 3166 country code in free text such as a category title. A built-in seed of names
 * works at once, and load() later swaps in a larger map built from every available locale's
 * country names. The map is built once under a mutex on Dispatchers.Default, then published, and
 * ready is set after that. match() reads the current map without locking, so calls made before
 * load() finishes use only the seed. Every key and every input passes through categoryText, so
 * lookups depend on that shared normalization.
 */
package tv.aldaria.foundation.ui

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Локализованные названия стран, чтобы распознать страну в названии категории. Покрывает названия стран на языках доступных локалей + русские прилагательные + встроенный набор. */
object CountryNames {

    /**
     * Aliases per country code; they fill the initial map and, after load(), override any
     * locale-derived entry with the same key.
     */
    private val seed = mapOf(
        "RU" to listOf("россия", "российские", "русские", "рф", "russia", "russian"),
        "UA" to listOf("украина", "украинские", "україна", "українські", "ukraine", "ukrainian"),
        "BY" to listOf("беларусь", "белоруссия", "belarus"),
        "US" to listOf("сша", "usa", "америка", "united states"),
        "GB" to listOf("великобритания", "англия", "uk", "britain", "united kingdom"),
        "DE" to listOf("германия", "немецкие", "germany", "deutschland"),
        "FR" to listOf("франция", "france"),
        "IT" to listOf("италия", "italy"),
        "ES" to listOf("испания", "spain"),
        "PL" to listOf("польша", "poland"),
        "TR" to listOf("турция", "turkey"),
        "CN" to listOf("китай", "china"),
        "JP" to listOf("япония", "japan"),
        "IN" to listOf("индия", "india"),
        "CA" to listOf("канада", "canada"),
        "NL" to listOf("нидерланды", "голландия", "netherlands"),
        "BE" to listOf("бельгия", "belgium"),
        "AT" to listOf("австрия", "austria"),
        "IE" to listOf("ирландия", "ireland"),
        "SE" to listOf("швеция", "sweden"),
        "NO" to listOf("норвегия", "norway"),
        "FI" to listOf("финляндия", "finland"),
        "DK" to listOf("дания", "denmark"),
        "CH" to listOf("швейцария", "switzerland"),
        "CZ" to listOf("чехия", "czech"),
        "HU" to listOf("венгрия", "hungary"),
        "RO" to listOf("румыния", "romania"),
        "BG" to listOf("болгария", "bulgaria"),
        "EE" to listOf("эстония", "estonia"),
        "AM" to listOf("армения", "armenia"),
        "GE" to listOf("грузия", "georgia"),
        "AZ" to listOf("азербайджан", "azerbaijan"),
        "KZ" to listOf("казахстан", "kazakhstan"),
        "UZ" to listOf("узбекистан", "uzbekistan"),
        "LV" to listOf("латвия", "latvia"),
        "LT" to listOf("литва", "lithuania"),
        "IL" to listOf("израиль", "israel"),
    )

    /**
     * Prefix stems tried against each word before any map lookup; mapOf keeps insertion order, so
     * the first matching stem wins, e.g. "немецкие" starts with "немец" and gives DE.
     */
    private val adjective = mapOf(
        "украин" to "UA", "россий" to "RU", "русск" to "RU", "белорус" to "BY",
        "немец" to "DE", "нимен" to "DE", "француз" to "FR",
        "итальян" to "IT", "италий" to "IT", "испан" to "ES", "польск" to "PL",
        "польсь" to "PL", "турец" to "TR", "турець" to "TR", "китайск" to "CN",
        "японск" to "JP", "казах" to "KZ", "англий" to "GB", "британ" to "GB",
        "американ" to "US", "канад" to "CA", "индий" to "IN", "грузин" to "GE",
        "армян" to "AM", "азербайджан" to "AZ", "литов" to "LT", "латвий" to "LV",
        "эстон" to "EE", "швед" to "SE", "норвеж" to "NO", "финск" to "FI",
        "чешск" to "CZ", "румын" to "RO", "болгар" to "BG", "венгер" to "HU",
        "израиль" to "IL",
    )

    /** Коды стран из встроенного набора. */
    val vectorCountries: Set<String> = seed.keys
    /**
     * Flips to true only after load() has published the full map, so observers can wait for it.
     */
    val ready = MutableStateFlow(false)
    /**
     * Serializes load() so that concurrent callers build the map once; later callers see ready and
     * return.
     */
    private val lock = Mutex()
    @Volatile private var names: Map<String, String> = seed.flatMap { (code, ns) -> ns.map { categoryText(it) to code } }.toMap()
    /**
     * Longest key length in words, which bounds the window size in match().
     */
    @Volatile private var maxWords = 6

    /** Строит карту названий из Locale.getAvailableLocales() — по одной локали на язык и письменность. Повторный вызов после загрузки ничего не делает. */
    suspend fun load(): Unit = lock.withLock {
        if (ready.value) return
        val next = withContext(Dispatchers.Default) {
            // Keeps one locale per language and script pair to cut repeated display-name lookups.
            val locales = Locale.getAvailableLocales().filter { it.language.isNotBlank() }.distinctBy { "${it.language}:${it.script}" }
            val map = LinkedHashMap<String, String>()
            @Suppress("DEPRECATION")
            for (iso in Locale.getISOCountries()) {
                // Lets cancellation of the calling coroutine stop the long loop between countries.
                coroutineContext.ensureActive()
                val region = Locale("", iso)
                for (loc in locales) {
                    val name = region.getDisplayCountry(loc)
                    // Skips blank names and names equal to the code; putIfAbsent keeps the first
                    // country that claims a normalized name.
                    if (name.isNotBlank() && name != iso) map.putIfAbsent(categoryText(name), iso)
                }
            }
            // Plain assignment lets seed aliases override locale-derived entries.
            for ((code, ns) in seed) for (n in ns) map[categoryText(n)] = code
            map.toMap()
        }
        // Word count is spaces plus one, so "united kingdom" gives 2; the result is capped at 12
        // and is 1 for an empty map.
        maxWords = (next.keys.maxOfOrNull { key -> key.count { it == ' ' } + 1 } ?: 1).coerceAtMost(12)
        // The map is published before ready, so anyone reacting to ready sees the new names.
        names = next
        ready.value = true
    }

    /** Возвращает код ISO-3166 страны, найденный в [value], или null. Сначала ищет прилагательные, затем сопоставляет окна из нескольких слов, а для текста на CJK и тайском — подстроки без пробелов. */
    fun match(value: String): String? {
        val text = categoryText(value)
        val words = text.split(' ')
        for (word in words) adjective.entries.firstOrNull { word.startsWith(it.key) }?.let { return it.value }
        // Short text whose first word is a seed code, e.g. "de films", returns "DE".
        if (words.size <= 3) words.firstOrNull()?.uppercase()?.takeIf { it in vectorCountries }?.let { return it }
        // Longest windows come first, so "united kingdom series" matches at n=2 before any single
        // word is tried.
        for (n in minOf(maxWords, words.size) downTo 1)
            for (i in 0..(words.size - n)) names[words.subList(i, i + n).joinToString(" ")]?.let { return it }
        // Unified CJK ideographs, Japanese kana and Thai are often written without spaces, so
        // substrings of 32 down to 2 characters are tried instead of words.
        if (text.any { it.code in 0x4E00..0x9FFF || it.code in 0x3040..0x30FF || it.code in 0x0E00..0x0E7F })
            for (n in minOf(32, text.length) downTo 2)
                for (i in 0..(text.length - n)) names[text.substring(i, i + n)]?.let { return it }
        return null
    }
}
