/*
 * Turns a channel-category name into an emblem kind and renders it as a vector glyph, a country
 * flag, an emoji flag, an icon or group artwork. categoryEmblemKind runs an ordered chain of
 * keyword tests and returns on the first match, so adult and country checks win over genre words.
 * CategoryEmblem recomputes the kind when the name or CountryNames.ready changes, then takes
 * exactly one rendering path. The Canvas path scales drawing so the box is a 100×100 grid, which
 * drawCategoryGlyph and drawCategoryFlag use directly, with every flag filling the rectangle from
 * (8, 20) to (92, 80). Text goes through the shared EmblemPaint.text paint, which emblemText
 * reconfigures on every call.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Normalizer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Returns a kind string that CategoryEmblem and drawCategoryGlyph switch on: "adult-private",
 * "adult", "flag:" plus a code, "4k", "cinema-plus", a genre word, "hall", "plus", "misc", or
 * "globe" when nothing matches. The order of the tests is the priority order, so reordering
 * changes results for names that hit more than one list.
 */
fun categoryEmblemKind(name: String): String {
    // Replaces every angle-bracketed run of 1 to 80 non-'>' characters with a space, so
    // "<b>Sport</b>" becomes " Sport ".
    val strippedDiacritics = name.replace(Regex("<[^>]{1,80}>"), " ")
    val category = categoryText(strippedDiacritics)
    // Built from the raw name, not the bracket-stripped one. NFKC folds compatibility forms such
    // as fullwidth digits and plus signs to plain ASCII, so "18+" and "xxx" are also found when
    // written in those forms.
    val compatNfkc = Normalizer.normalize(name, Normalizer.Form.NFKC).lowercase()
    // Splits on single spaces only, so doubled spaces yield empty words, which match none of the
    // word tests.
    val words = category.split(' ')

    // Checked before the broader adult test so these names get their own emblem instead of
    // "adult".
    if (words.any { it == "anal" || it == "анал" || it.startsWith("аналь") }) return "adult-private"

    // The Cyrillic 'х' is mapped to Latin 'x' first, so "ххх", "xxx" and mixed spellings all
    // count. "adult" must be a whole word, while "эрот" may appear anywhere in the category text.
    val isAdult = "18+" in compatNfkc ||
        compatNfkc.replace('х', 'x').contains("xxx") ||
        "эрот" in category || // covers Russian "эротика"/"эротическ"
        "adult" in words

    if (isAdult) return "adult"

    // The country test runs on the raw name and only after the adult tests, so an adult channel
    // never gets a flag.
    val code = CountryNames.match(name)
    if (code != null) {
        return "flag:$code"
    }

    // Accepts "uhd", "4k" or "4к" as whole words, or "4" followed by a separate "k"/"к" word, so
    // "movies 4 k" also counts; "4kids" does not.
    if ("uhd" in words || "4k" in words || "4к" in words || words.zipWithNext().any { it.first == "4" && it.second in setOf("k", "к") }) {
        return "4k"
    }
    // The "+" may come from anywhere in the normalized name, so "кино" together with any plus sign
    // selects cinema-plus before the plain cinema test.
    if ("киноплюс" in category || "кино плюс" in category || ("кино" in category && "+" in compatNfkc)) {
        return "cinema-plus"
    }
    // These list tests are substring matches, so stems such as "спорт" also match longer words;
    // sport is tested before cinema, so "футбол кино" yields "sport".
    if (listOf("спорт", "sport", "футбол", "football", "хоккей", "матч", "match", "fussball", "deporte").any(category::contains)) return "sport"
    if (listOf("кино", "фильм", "movie", "cinema", "сериал", "film", "cine", "pelicul", "кіно").any(category::contains)) return "cinema"
    if (listOf("музык", "music", "концерт").any(category::contains)) return "music"
    if (listOf("детск", "kids", "мульт", "дитяч", "children", "kinder", "enfant", "infantil").any(category::contains)) return "kids"
    if (listOf("новост", "news", "информац").any(category::contains)) return "news"
    if (listOf("развлеч", "entertainment", "розваг").any(category::contains)) return "entertainment"
    if (listOf("регион", "regional", "регио").any(category::contains)) return "regional"
    // Unlike the substring tests above, "зал"/"hall" must be a whole word.
    if (words.any { it in setOf("зал", "hall") }) return "hall"
    // Only the first word is checked, so "plus" later in the name does not select this kind.
    if (words.firstOrNull() in setOf("плюсы", "плюси", "plus", "pluses")) return "plus"
    // Whole-word matches again, so "other" inside a longer word does not count.
    if (listOf("разное", "різне", "ризне", "misc", "other", "другое").any(words::contains)) return "misc"
    if (listOf("познават", "пизнав", "документ", "educat", "document", "wissen").any(category::contains)) return "education"
    if (listOf("наук", "science", "ciencia").any(category::contains)) return "science"
    // Fallback kind; drawCategoryGlyph draws it through its else branch.
    return "globe"
}

/**
 * Chooses one rendering path per call and returns after it. The three TvSymbol values HEART,
 * DOUBLE_HEART and HISTORY always show a fixed icon, regardless of the name. Non-blank group
 * artwork replaces the emblem except for flags and the adult and 4K kinds. A flag whose code is
 * outside CountryNames.vectorCountries becomes emoji text, and everything else is drawn on a
 * Canvas.
 */
@Composable
fun CategoryEmblem(
    name: String,
    system: TvSymbol = TvSymbol.ALL,
    modifier: Modifier = Modifier.size(46.dp),
    groupLogo: String = "",
) {
    // Collecting the readiness flow makes this composable recompose when CountryNames.ready
    // changes.
    val ready by CountryNames.ready.collectAsState()
    // Keyed on ready as well as name, so the kind is computed again once the country data is
    // ready, and the flag test can give a different answer then.
    val kind = remember(ready, name) { categoryEmblemKind(name) }
    // HISTORY gets one tint and the two heart symbols share the other.
    if (system == TvSymbol.HEART || system == TvSymbol.DOUBLE_HEART || system == TvSymbol.HISTORY) {
        TvIcon(
            system,
            Color(
                if (system == TvSymbol.HISTORY) 0xFF70DFC0L else 0xFFFF91ADL,
            ),
            modifier,
        )
        return
    }
    // Flags and the adult and 4K kinds keep their own emblem even when group artwork is given.
    if (!groupLogo.isBlank() &&
        !kind.startsWith("flag:") &&
        kind !in setOf("adult", "adult-private", "4k")
    ) {
        ChannelArtwork(groupLogo, name, modifier)
        return
    }
    // Each letter's offset from 'A' is added to the first regional-indicator code point, so 'A'
    // maps to that base and 'C' to base + 2, and the pair of symbols forms the flag emoji.
    if (kind.startsWith("flag:") && kind.removePrefix("flag:") !in CountryNames.vectorCountries) {
        // Country code letters become regional indicator symbols
        val emoji = kind.removePrefix("flag:").map { char ->
            String(Character.toChars(char.code - 'A'.code + 0x1F1E6))
        }.joinToString("")
        Box(
            modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFF142338L)),
            contentAlignment = Alignment.Center,
        ) {
            Text(emoji, fontSize = 32.sp)
        }
        return
    }
    // Both the emoji path and this path clip to the same rounded 12.dp shape on the same
    // background, so the two flag styles look alike at the edges.
    Canvas(modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFF142338L))) {
        // Glyphs and flags are drawn on a 100x100 grid
        withTransform({ scale(size.width / 100f, size.height / 100f, Offset.Zero) }) {
            // A "flag:" kind reaching this point has its code in CountryNames.vectorCountries,
            // because the emoji branch above returned for every other code.
            if (kind.startsWith("flag:")) {
                drawCategoryFlag(kind.removePrefix("flag:"))
            } else {
                drawCategoryGlyph(kind)
            }
        }
    }
}

/**
 * Draws one glyph per kind in 100×100 grid units, relying on the caller's scale. Any kind without
 * a branch, including "globe", "entertainment", "regional", "hall", "plus" and "misc", falls to
 * the globe in the else branch.
 */
fun DrawScope.drawCategoryGlyph(kind: String) {
    val accent = Color(0xFF72DDEBL)
    val whiteSoft = Color(0xFFB5A0FFL)
    val white = Color(0xFFF2F6FFL)
    when (kind) {
        "cinema", "cinema-plus" -> {
            // The top and bottom edges are opposite S-curves, so the screen reads as a waving
            // strip between x 12 and 88.
            val screen = Path().apply {
                moveTo(12f, 27f)
                cubicTo(40f, 5f, 65f, 49f, 88f, 24f)
                lineTo(88f, 72f)
                cubicTo(60f, 97f, 37f, 52f, 12f, 78f)
                close()
            }
            drawPath(screen, accent)
            // Perforation squares follow the wave: x 20 sits at top 28, x 35 and 50 at 37, and x
            // 65 and 80 at 31, each with a twin 32 units lower.
            for (x in listOf(20f, 35f, 50f, 65f, 80f)) {
                val top = if (x < 30f) 28f else if (x < 65f) 37f else 31f
                drawRoundRect(
                    Color(0xFF153C53L),
                    topLeft = Offset(x - 3f, top),
                    size = Size(6f, 6f),
                    cornerRadius = CornerRadius(1.5f, 1.5f),
                )
                drawRoundRect(
                    Color(0xFF153C53L),
                    topLeft = Offset(x - 3f, top + 32f),
                    size = Size(6f, 6f),
                    cornerRadius = CornerRadius(1.5f, 1.5f),
                )
            }
            drawRoundRect(Color(0xFF235B74L), Offset(27f, 44f), Size(19f, 15f), CornerRadius(3f, 3f))
            drawRoundRect(whiteSoft, Offset(52f, 47f), Size(20f, 16f), CornerRadius(3f, 3f))
            // Adds a badge centred at (78, 78): a filled circle of radius 17 with a dark plus
            // whose arms run 10 units each way.
            if (kind == "cinema-plus") {
                drawCircle(Color(0xFFFFD56BL), 17f, Offset(78f, 78f))
                drawCategoryGlyphLine(accent, 68f, 78f, 88f, 78f, Color(0xFF263143L), 5f)
                drawCategoryGlyphLine(accent, 78f, 68f, 78f, 88f, Color(0xFF263143L), 5f)
            }
        }
        "adult" -> {
            val heart = Color(0xFFF96C96L)
            drawPath(
                Path().apply {
                    moveTo(22f, 40f)
                    cubicTo(18f, 24f, 40f, 21f, 50f, 30f)
                    cubicTo(68f, 17f, 89f, 28f, 82f, 47f)
                    cubicTo(79f, 63f, 63f, 82f, 51f, 86f)
                    cubicTo(36f, 78f, 26f, 57f, 22f, 40f)
                    close()
                },
                heart,
            )
            // The eight-point outline peaking at (50, 12) is drawn after the heart, so it overlaps
            // the heart's top edge.
            drawPath(
                Path().apply {
                    moveTo(30f, 23f); lineTo(44f, 23f); lineTo(50f, 12f); lineTo(57f, 23f)
                    lineTo(72f, 23f); lineTo(60f, 33f); lineTo(50f, 28f); lineTo(41f, 34f); close()
                },
                Color(0xFF73DFADL),
            )
            // Each Offset is the top-left of a 3×6 oval, not its centre.
            for (point in listOf(Offset(35f, 41f), Offset(54f, 42f), Offset(70f, 42f), Offset(43f, 58f), Offset(60f, 59f), Offset(51f, 73f))) {
                drawOval(white, point, Size(3f, 6f))
            }
            // The badge spans x 51 to 96, so x 74 passed to emblemText is close to its middle (51
            // + 45/2 = 73.5); where the text lands relative to x depends on the alignment set on
            // EmblemPaint.text.
            drawRoundRect(Color(0xFF182A42L), Offset(51f, 72f), Size(45f, 23f), CornerRadius(9f, 9f))
            emblemText("18+", 74f, 89f, 16f, white)
        }
        "adult-private" -> {
            // A seven-point shield from (50, 12) down to (50, 90) with curved lower sides; the
            // dark circle and "18+" text are stacked on top in that order.
            val shield = Path().apply {
                moveTo(50f, 12f); lineTo(83f, 24f); lineTo(79f, 65f)
                quadraticTo(69f, 82f, 50f, 90f); quadraticTo(30f, 82f, 21f, 65f); lineTo(17f, 24f); close()
            }
            drawPath(shield, Color(0xFF9B83DAL))
            drawCircle(Color(0xFF2B2448L), 25f, Offset(50f, 48f))
            emblemText("18+", 50f, 57f, 26f, white)
        }
        "4k" -> {
            // Fill and 3-unit outline share the same bounds, so half the stroke falls outside the
            // filled box.
            drawRoundRect(Color(0xFF17344BL), Offset(10f, 22f), Size(80f, 56f), CornerRadius(12f, 12f))
            drawRoundRect(accent, Offset(10f, 22f), Size(80f, 56f), CornerRadius(12f, 12f), Stroke(3f))
            emblemText("4K", 50f, 65f, 43f, white)
            drawLine(whiteSoft, Offset(26f, 84f), Offset(74f, 84f), 4f)
        }
        "sport" -> {
            drawCircle(white, radius = 36f, center = Offset(50f, 50f))
            drawCircle(Color(0xFF6EBFCFL), radius = 36f, center = Offset(50f, 50f), style = Stroke(3f))
            // Joining consecutive vertices 72° apart gives a filled pentagon of radius 14; i = 0
            // is −90°, the top vertex (50, 36), because y grows downward.
            val star = Path()
            for (i in 0 until 5) {
                val angle = (i * 72 - 90) * PI / 180.0
                val x = 50f + 14f * cos(angle).toFloat()
                val y = 50f + 14f * sin(angle).toFloat()
                if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
            }
            star.close()
            drawPath(star, Color(0xFF18384BL))
            // Spokes reuse the pentagon's angles and run from its vertices at radius 14 out to
            // radius 33, just inside the 36-unit circle.
            for (i in 0 until 5) {
                val angle = (i * 72 - 90) * PI / 180.0
                drawCategoryGlyphLine(
                    accent,
                    50f + 14f * cos(angle).toFloat(), 50f + 14f * sin(angle).toFloat(),
                    50f + 33f * cos(angle).toFloat(), 50f + 33f * sin(angle).toFloat(),
                    Color(0xFF18384BL), 3f,
                )
            }
        }
        "music" -> {
            // Stems first, then the beam, then the note heads, so the heads are painted over the
            // stem ends.
            drawCategoryGlyphLine(accent, 41f, 27f, 41f, 68f, whiteSoft, 7f)
            drawCategoryGlyphLine(accent, 76f, 20f, 76f, 60f, accent, 7f)
            drawCategoryGlyphLine(accent, 41f, 27f, 76f, 20f, white, 8f)
            drawOval(whiteSoft, Offset(20f, 65f), Size(25f, 18f))
            drawOval(accent, Offset(55f, 57f), Size(25f, 18f))
        }
        "kids" -> {
            drawCircle(Color(0xFFFFD56BL), radius = 34f, center = Offset(50f, 50f))
            drawCircle(Color(0xFF293046L), radius = 4f, center = Offset(38f, 45f))
            drawCircle(Color(0xFF293046L), radius = 4f, center = Offset(62f, 45f))
            // Compose measures angles clockwise from the positive x axis, so 10° to 170° traces
            // the lower half of the oval as a smile.
            drawArc(
                Color(0xFF293046L),
                startAngle = 10f,
                sweepAngle = 160f,
                useCenter = false,
                topLeft = Offset(32f, 43f),
                size = Size(36f, 27f),
                style = Stroke(4f),
            )
            drawCircle(Color(0xFFFF8DADL), radius = 5f, center = Offset(26f, 57f))
            drawCircle(Color(0xFFFF8DADL), radius = 5f, center = Offset(74f, 57f))
        }
        "news" -> {
            drawRoundRect(accent, Offset(15f, 23f), Size(70f, 57f), CornerRadius(8f, 8f), Stroke(4f))
            drawRect(whiteSoft, Offset(24f, 33f), Size(22f, 19f))
            // Lines above y 55 start at x 54 beside the picture box, while the two lower lines
            // start at x 25 and run the full width.
            for (y in listOf(36f, 47f, 61f, 70f)) drawCategoryGlyphLine(accent, if (y < 55f) 54f else 25f, y, 75f, y, white, 3f)
        }
        "education" -> {
            // An 18%-alpha halo behind the bulb, centred higher than the box centre to sit behind
            // the bulb's dome.
            drawCircle(accent.copy(alpha = 0.18f), radius = 34f, center = Offset(50f, 40f))
            val bulb = Path().apply {
                moveTo(38f, 68f); lineTo(38f, 60f)
                cubicTo(10f, 35f, 28f, 13f, 50f, 13f)
                cubicTo(74f, 13f, 88f, 38f, 62f, 60f)
                lineTo(62f, 68f); close()
            }
            drawPath(bulb, Color(0xFF73D8DEL))
            // The "?" is drawn in the dark colour over the bulb; the two bars below stand for the
            // bulb's base.
            emblemText("?", 50f, 53f, 36f, Color(0xFF17384BL))
            drawRoundRect(whiteSoft, Offset(36f, 72f), Size(28f, 7f), CornerRadius(3f, 3f))
            drawRoundRect(white, Offset(39f, 82f), Size(22f, 6f), CornerRadius(3f, 3f))
        }
        "science" -> {
            // One closed polygon with curved segments forms the main shape; the dot, the
            // two-segment bent line and the small five-point shape are painted over it in that
            // order.
            val beaker = Path().apply {
                moveTo(12f, 68f); cubicTo(34f, 75f, 33f, 61f, 38f, 51f)
                lineTo(42f, 27f); cubicTo(45f, 11f, 70f, 13f, 84f, 19f)
                lineTo(89f, 35f); lineTo(69f, 39f); lineTo(82f, 44f); lineTo(78f, 50f)
                lineTo(57f, 48f); lineTo(61f, 57f); cubicTo(75f, 70f, 64f, 77f, 57f, 79f)
                lineTo(62f, 89f); lineTo(45f, 89f); lineTo(44f, 77f); lineTo(33f, 82f)
                lineTo(29f, 88f); lineTo(17f, 87f); lineTo(23f, 77f); close()
            }
            drawPath(beaker, Color(0xFF70DDB1L))
            drawCircle(Color(0xFF17384BL), 3.5f, Offset(70f, 26f))
            drawCategoryGlyphLine(accent, 50f, 55f, 66f, 61f, Color(0xFF40A98AL), 4f)
            drawCategoryGlyphLine(accent, 66f, 61f, 68f, 67f, Color(0xFF40A98AL), 4f)
            drawPath(Path().apply { moveTo(36f, 51f); lineTo(29f, 47f); lineTo(34f, 41f); lineTo(28f, 34f); lineTo(38f, 32f); close() }, accent)
        }
        else -> {
            // Globe: outer circle, a narrow oval as the meridian, a 5-unit equator using the
            // default stroke and colour, then two thinner white parallels.
            drawCircle(accent, radius = 34f, center = Offset(50f, 50f), style = Stroke(4f))
            drawOval(whiteSoft, topLeft = Offset(35f, 16f), size = Size(30f, 68f), style = Stroke(3f))
            drawCategoryGlyphLine(accent, 16f, 50f, 84f, 50f)
            drawCategoryGlyphLine(accent, 23f, 32f, 77f, 32f, white, 2f)
            drawCategoryGlyphLine(accent, 23f, 68f, 77f, 68f, white, 2f)
        }
    }
}

/**
 * color defaults to fallback, so fallback only matters when no explicit colour is given;
 * strokeWidth defaults to 5.
 */
private fun DrawScope.drawCategoryGlyphLine(
    fallback: Color,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
    color: Color = fallback,
    strokeWidth: Float = 5f,
) = drawLine(color, Offset(x1, y1), Offset(x2, y2), strokeWidth)

/**
 * Draws a country code's flag inside the rectangle (8, 20)–(92, 80), 84×60 units. Codes without a
 * branch get a plain blue field, and every flag gets the same translucent outline at the end.
 */
fun DrawScope.drawCategoryFlag(country: String) {
    val red = Color(0xFFE54857)
    val blue = Color(0xFF2867BD)
    val green = Color(0xFF25845B)
    val gold = Color(0xFFFFCF4C)
    val white = Color(0xFFF7FAFFL)
    val slate = Color(0xFF182028L)

    when (country) {
        "AM" -> drawCategoryFlagHorizontal(listOf(red, blue, Color(0xFFF4A147L)))
        "AT" -> drawCategoryFlagHorizontal(listOf(red, white, red))
        "AZ" -> {
            drawCategoryFlagHorizontal(listOf(Color(0xFF21A8D8L), red, green))
            drawCircle(white, 8f, Offset(46f, 50f))
            drawCircle(red, 6f, Offset(49f, 48f))
            drawCategoryFlagStar(61f, 50f, 6f, white)
        }
        "BE" -> drawCategoryFlagVertical(listOf(slate, gold, red))
        "BG" -> drawCategoryFlagHorizontal(listOf(white, green, red))
        "BY" -> {
            // Two red entries make the red band two thirds of the height and the green one third.
            drawCategoryFlagHorizontal(listOf(red, red, green))
            drawRect(white, Offset(8f, 20f), Size(10f, 60f))
            // Nine 3-unit blocks spaced 6 apart run from y 23 to y 74 inside the white band at x 8
            // to 18.
            for (row in 0 until 9) drawRect(red, Offset(11f, 23f + row * 6f), Size(4f, 3f))
        }
        "CA" -> {
            // Four equal columns with both middle ones white give a white centre half flanked by
            // red quarters.
            drawCategoryFlagVertical(
                listOf(red, white, white, red),
            )
            drawPath(
                Path().apply {
                    moveTo(50f, 29f); lineTo(55f, 43f); lineTo(68f, 37f)
                    lineTo(64f, 51f); lineTo(73f, 55f); lineTo(54f, 64f)
                    lineTo(53f, 73f); lineTo(47f, 73f); lineTo(46f, 64f)
                    lineTo(27f, 55f); lineTo(36f, 51f); lineTo(32f, 37f)
                    lineTo(45f, 43f); close()
                },
                red,
            )
        }
        "CH" -> {
            drawCategoryFlagHorizontal(listOf(red))
            drawRect(white, Offset(43f, 31f), Size(14f, 38f))
            drawRect(white, Offset(31f, 43f), Size(38f, 14f))
        }
        "CN" -> {
            drawCategoryFlagHorizontal(listOf(red))
            drawCategoryFlagStar(26f, 37f, 10f, gold)
            // Four small stars are stacked 9 units apart at x 42, from y 27 to y 54.
            for (i in 0 until 4) drawCategoryFlagStar(42f, 27f + i * 9f, 3f, gold)
        }
        "CZ" -> {
            drawCategoryFlagHorizontal(listOf(white, red))
            // The triangle's tip at (49, 50) reaches just short of the flag's horizontal centre.
            drawPath(Path().apply { moveTo(8f, 20f); lineTo(49f, 50f); lineTo(8f, 80f); close() }, blue)
        }
        "DE" -> drawCategoryFlagHorizontal(listOf(slate, red, gold))
        "DK" -> drawCategoryFlagCross(red, white)
        "EE" -> drawCategoryFlagHorizontal(listOf(blue, slate, white))
        "ES" -> drawCategoryFlagHorizontal(listOf(red, gold, gold, red))
        "FI" -> drawCategoryFlagCross(white, blue)
        "FR" -> drawCategoryFlagVertical(listOf(blue, white, red))
        "GB" -> {
            // White diagonals are drawn first and the thinner red ones over them, then the wider
            // white cross and the narrower red cross on top, so the cross covers the centre of the
            // diagonals.
            drawCategoryFlagHorizontal(listOf(blue))
            drawLine(white, Offset(8f, 20f), Offset(92f, 80f), 12f)
            drawLine(white, Offset(8f, 80f), Offset(92f, 20f), 12f)
            drawLine(red, Offset(8f, 20f), Offset(92f, 80f), 5f)
            drawLine(red, Offset(8f, 80f), Offset(92f, 20f), 5f)
            drawRect(white, Offset(8f, 40f), Size(84f, 20f))
            drawRect(white, Offset(40f, 20f), Size(20f, 60f))
            drawRect(red, Offset(8f, 45f), Size(84f, 10f))
            drawRect(red, Offset(45f, 20f), Size(10f, 60f))
        }
        "GE" -> {
            drawCategoryFlagHorizontal(listOf(white))
            drawRect(red, Offset(45f, 20f), Size(10f, 60f))
            drawRect(red, Offset(8f, 45f), Size(84f, 10f))
            // Four small crosses, one at each combination of x 24 or 76 and y 33 or 67, each built
            // from a 4×12 and a 12×4 bar.
            for (x in listOf(24f, 76f)) for (y in listOf(33f, 67f)) {
                drawRect(red, Offset(x - 2f, y - 6f), Size(4f, 12f))
                drawRect(red, Offset(x - 6f, y - 2f), Size(12f, 4f))
            }
        }
        "HU" -> drawCategoryFlagHorizontal(listOf(red, white, green))
        "IE" -> drawCategoryFlagVertical(listOf(green, white, Color(0xFFF48E43L)))
        "IL" -> {
            // Six bands of 10 units each, with blue at bands 1 and 4, so blue spans y 30–40 and y
            // 60–70.
            drawCategoryFlagHorizontal(listOf(white, blue, white, white, blue, white))
            // sign −1 gives a triangle with its apex up at y 37 and base at y 57; sign 1 mirrors
            // it with apex at 63 and base at 43, so the two outlines interlock.
            for (sign in listOf(-1f, 1f)) {
                drawPath(
                    Path().apply {
                        moveTo(50f, 50f + sign * 13f); lineTo(38f, 50f - sign * 7f); lineTo(62f, 50f - sign * 7f); close()
                    },
                    blue,
                    style = Stroke(2f),
                )
            }
        }
        "IN" -> {
            drawCategoryFlagHorizontal(listOf(Color(0xFFF49844L), white, green))
            drawCircle(blue, 8f, Offset(50f, 50f), style = Stroke(2f))
            // Twelve spokes 30° apart from the centre to radius 8, matching the ring's radius.
            for (i in 0 until 12) {
                val angle = i * PI / 6.0
                drawLine(blue, Offset(50f, 50f), Offset(50f + 8f * cos(angle).toFloat(), 50f + 8f * sin(angle).toFloat()), 0.8f)
            }
        }
        "IT" -> drawCategoryFlagVertical(listOf(green, white, red))
        "JP" -> {
            drawCategoryFlagHorizontal(listOf(white))
            drawCircle(red, 17f, Offset(50f, 50f))
        }
        "KZ" -> {
            drawCategoryFlagHorizontal(listOf(Color(0xFF26B8CEL)))
            drawCircle(gold, 10f, Offset(53f, 44f))
            // Sixteen rays 22.5° apart, each from radius 13 to 17, leaving a gap outside the
            // radius-10 disc.
            for (i in 0 until 16) {
                val angle = i * PI / 8.0
                drawLine(
                    gold,
                    Offset(53f + 13f * cos(angle).toFloat(), 44f + 13f * sin(angle).toFloat()),
                    Offset(53f + 17f * cos(angle).toFloat(), 44f + 17f * sin(angle).toFloat()),
                    2f,
                )
            }
            drawPath(Path().apply { moveTo(30f, 62f); lineTo(53f, 70f); lineTo(76f, 62f); lineTo(53f, 66f); close() }, gold)
            // Eight dots spaced 6 units apart in a column at x 15, from y 28 to y 70.
            for (i in 0 until 8) {
                drawCircle(gold, 2f, Offset(15f, 28f + i * 6f))
            }
        }
        "LT" -> drawCategoryFlagHorizontal(listOf(gold, green, red))
        "LV" -> drawCategoryFlagHorizontal(listOf(red, red, white, red, red))
        "NL" -> drawCategoryFlagHorizontal(listOf(red, white, blue))
        "NO" -> {
            // The blue cross sits centred inside the white one: white spans x 33–43 and y 45–55,
            // blue x 36–40 and y 48–52.
            drawCategoryFlagCross(red, white)
            drawRect(blue, Offset(36f, 20f), Size(4f, 60f))
            drawRect(blue, Offset(8f, 48f), Size(84f, 4f))
        }
        "PL" -> drawCategoryFlagHorizontal(listOf(white, red))
        "RO" -> drawCategoryFlagVertical(listOf(blue, gold, red))
        "RU" -> drawCategoryFlagHorizontal(listOf(white, blue, red))
        "SE" -> drawCategoryFlagCross(blue, gold)
        "TR" -> {
            drawCategoryFlagHorizontal(listOf(red))
            drawCircle(white, 18f, Offset(44f, 50f))
            drawCircle(red, 15f, Offset(50f, 47f))
            drawCategoryFlagStar(69f, 48f, 9f, white)
        }
        "UA" -> drawCategoryFlagHorizontal(listOf(blue, gold))
        "US" -> {
            // Thirteen bands alternate from red at index 0, so both the first and the last stripe
            // are red.
            drawCategoryFlagHorizontal(List(13) { if (it % 2 == 0) red else white })
            drawRect(blue, Offset(8f, 20f), Size(37f, 33f))
            // Five rows by six columns of dots, 5.5 units apart across and 6 down, fill the 37×33
            // canton.
            for (row in 0 until 5) for (column in 0 until 6) drawCircle(white, 1.2f, Offset(12f + column * 5.5f, 24f + row * 6f))
        }
        "UZ" -> {
            drawCategoryFlagHorizontal(listOf(Color(0xFF2DAED2L), white, green))
            drawLine(red, Offset(8f, 40f), Offset(92f, 40f), 1.5f)
            drawLine(red, Offset(8f, 60f), Offset(92f, 60f), 1.5f)
            drawCircle(white, 6f, Offset(20f, 30f))
            drawCircle(Color(0xFF2DAED2L), 5f, Offset(23f, 29f))
            // A white circle partly covered by an offset blue one leaves a crescent, followed by a
            // 3×4 grid of dots 5 units apart.
            for (row in 0 until 3) for (column in 0 until 4) drawCircle(white, 1.1f, Offset(32f + column * 5f, 25f + row * 5f))
        }
        else -> drawCategoryFlagHorizontal(listOf(blue))
    }
    // Drawn after every branch, so each flag, including the blue fallback, gets the same 2-unit
    // outline over its edges.
    drawRoundRect(white.copy(alpha = 0.35f), Offset(8f, 20f), Size(84f, 60f), CornerRadius(3f, 3f), Stroke(2f))
}

/**
 * Each band is 60/n tall plus 0.5, so it overlaps the next and leaves no seam at fractional edges;
 * with three colours the bands start at 20, 40 and 60 and are 20.5 tall. An empty list draws
 * nothing, and the division is never reached.
 */
private fun DrawScope.drawCategoryFlagHorizontal(colors: List<Color>) {
    colors.forEachIndexed { index, color ->
        drawRect(
            color,
            Offset(8f, 20f + index * 60f / colors.size),
            Size(84f, 60f / colors.size + 0.5f),
        )
    }
}

/**
 * Column counterpart of the horizontal bands: three colours give 28-unit columns at x 8, 36 and
 * 64, each widened by 0.5.
 */
private fun DrawScope.drawCategoryFlagVertical(colors: List<Color>) {
    colors.forEachIndexed { index, color ->
        drawRect(
            color,
            Offset(8f + index * 84f / colors.size, 20f),
            Size(84f / colors.size + 0.5f, 60f),
        )
    }
}

/**
 * The vertical bar at x 33–43 sits toward the hoist side, while the horizontal bar at y 45–55 is
 * centred.
 */
private fun DrawScope.drawCategoryFlagCross(primary: Color, secondary: Color) {
    drawCategoryFlagHorizontal(listOf(primary))
    drawRect(secondary, Offset(33f, 20f), Size(10f, 60f))
    drawRect(secondary, Offset(8f, 45f), Size(84f, 10f))
}

/**
 * Ten vertices 36° apart alternate between the full radius and 0.4 of it, starting with an outer
 * point straight up; radius 10 gives points at 10 and valleys at 4.
 */
private fun DrawScope.drawCategoryFlagStar(cx: Float, cy: Float, radius: Float, color: Color) {
    val path = Path()
    repeat(10) { i ->
        val angle = (i * 36 - 90) * PI / 180.0
        // Even indices are the outer points and odd ones the inner valleys.
        val next = if (i % 2 == 0) radius else radius * 0.4f
        val x = cx + next * cos(angle).toFloat()
        val y = cy + next * sin(angle).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color)
}

/**
 * Draws text with its baseline at y. Because drawIntoCanvas uses the canvas with the caller's
 * scale applied, x, y and fontSize are in the same 100-unit grid as the shapes.
 */
private fun DrawScope.emblemText(value: String, x: Float, y: Float, fontSize: Float, color: Color) {
    // EmblemPaint.text is one shared paint object. Every call overwrites its size and colour
    // before drawing, so values from an earlier emblem do not carry over, while its other
    // settings, such as alignment, come from that object.
    val paint = EmblemPaint.text
    paint.textSize = fontSize
    paint.color = color.toArgb()
    drawIntoCanvas {
        it.nativeCanvas.drawText(value, x, y, paint)
    }
}
