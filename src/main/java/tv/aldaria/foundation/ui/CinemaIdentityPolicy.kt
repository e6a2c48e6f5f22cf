/*
 * Decides whether a Wikidata entities response names exactly one item that fits a title, year and
 * content type, and returns that item's single numeric identifier claim. cinemaIdentityMatch walks
 * every entity and filters it by normalized label or alias, a year claim, a type claim and an
 * identifier claim. claimValues supplies the non-deprecated snak values, and identityText makes
 * name comparison ignore case, punctuation and ё/е.
 */
package tv.aldaria.foundation.ui

import java.util.Locale
import org.json.JSONObject

// Pure decision logic over Wikidata response snapshots; it performs no
// network or storage access of its own.

private fun identityText(value: String): String =
    value.lowercase(Locale.ROOT).replace('ё', 'е').replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

/**
 * Returns raw datavalue values for a claim key, skipping deprecated-rank statements and any
 * statement without a datavalue; a missing key gives an empty list.
 */
private fun JSONObject.claimValues(key: String): List<Any?> {
    val values = optJSONArray(key) ?: return emptyList()
    return (0 until values.length()).mapNotNull { index ->
        values.optJSONObject(index)
            ?.takeIf { it.optString("rank") != "deprecated" }
            ?.optJSONObject("mainsnak")
            ?.optJSONObject("datavalue")
            ?.opt("value")
    }
}

// Fail closed unless EXACTLY one compatible item matches: Russian or English
// title/alias, requested publication year, the exact film/series type and a
// direct Kinopoisk ID. Ambiguity deliberately returns null instead of guessing.
internal fun cinemaIdentityMatch(
    title: String,
    year: String,
    isTv: Boolean,
    root: JSONObject
): String? {
    // Only years 1900–2099 pass: "2014-05-01" is cut to "2014" and accepted, while "1899" returns
    // null.
    if (!year.take(4).matches(Regex("(?:19|20)\\d{2}"))) return null
    val entities = root.optJSONObject("entities") ?: return null
    return entities.keys().asSequence().mapNotNull { qid ->
        val item = entities.optJSONObject(qid) ?: return@mapNotNull null
        val names = buildList {
            for (language in listOf("ru", "en")) {
                item.optJSONObject("labels")?.optJSONObject(language)
                    ?.optString("value")?.let(::add)
                item.optJSONObject("aliases")?.optJSONArray(language)?.let { values ->
                    for (index in 0 until values.length())
                        add(values.optJSONObject(index)?.optString("value").orEmpty())
                }
            }
        }
        // Both sides go through identityText, so "Ёлки-2" and "елки 2" both become "елки 2" and
        // compare equal.
        if (names.none { identityText(it) == identityText(title) }) return@mapNotNull null
        val claims = item.optJSONObject("claims") ?: return@mapNotNull null
        // A time such as "+2014-05-01T00:00:00Z" becomes "2014".
        val publicationYears = claims.claimValues("P577").mapNotNull { value ->
            (value as? JSONObject)?.optString("time")?.removePrefix("+")?.take(4)
        }
        if (year.take(4) !in publicationYears) return@mapNotNull null
        val types = claims.claimValues("P31").mapNotNull { (it as? JSONObject)?.optString("id") }
        val filmTypes = setOf("Q11424", "Q202866")
        val seriesTypes = setOf("Q5398426")
        val compatibleType = if (isTv) types.any { it in seriesTypes } else types.any { it in filmTypes }
        if (!compatibleType) return@mapNotNull null
        // An item counts only if it has exactly one such string claim made only of digits; after
        // all items are scanned, repeats of the same ID collapse to one and two different IDs
        // yield null.
        claims.claimValues("P2603").mapNotNull { it as? String }.singleOrNull()
            ?.takeIf { it.matches(Regex("\\d+")) }
    }.toList().distinct().singleOrNull()
}
