package tv.aldaria.foundation.ui

/**
 * Whether this voiceover is offered for subtitle translation: only "18+" / "XXX" categories.
 * Normalizes look-alike X letters (Cyrillic Х, fullwidth Ｘ) to Latin X.
 */
fun translationCategoryEligible(category: String): Boolean {
    // Uppercasing first folds lowercase х and ｘ too.
    val n = category.uppercase().replace('\u0425', 'X').replace('\uFF38', 'X')
    return "18+" in n || "XXX" in n
}

fun translationText(cues: List<TranslationCue>, timeMs: Long): String {
    // Backward scan: later overlapping cues win; endMs exclusive.
    for (i in cues.indices.reversed()) {
        val c = cues[i]
        if (timeMs >= c.startMs && timeMs < c.endMs) return c.text
    }
    return ""
}
