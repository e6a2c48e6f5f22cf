/*
 * Turns a name into a plain lowercase key with accents, punctuation and case removed, so "Côte
 * d'Ivoire" becomes "cote d ivoire".
 */
package tv.aldaria.foundation.ui

import java.text.Normalizer
import java.util.Locale

private val categorySeparators = Regex("[^\\p{L}\\p{N}]+")
private val categoryMarks = Regex("\\p{M}+")
internal fun categoryText(value: String): String {
    val normalized = Normalizer.normalize(value, Normalizer.Form.NFKD).replace(categoryMarks, "").lowercase(Locale.ROOT).replace('ё', 'е').replace("ß", "ss").replace(categorySeparators, " ").trim()
    // In words containing any Cyrillic letter, Latin i and Ukrainian і become и, so these
    // spellings reduce to one form.
    return normalized.split(' ').joinToString(" ") { word -> if (word.any { it in '\u0400'..'\u04FF' }) word.replace('i', 'и').replace('і', 'и') else word }
}
