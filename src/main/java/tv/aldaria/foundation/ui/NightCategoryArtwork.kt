/*
 * Works out which artwork a channel category should show and draws it in a category tile; it also
 * formats programme-guide clock times. nightArtworkKind turns a category name, and optionally its
 * channels, into a kind string. CategoryPicture maps that kind, or the category's TvSymbol, to a
 * drawable with a colour filter. CategoryTileContent lays out the picture, an optional wordmark,
 * the name and the channel count. NightIcon decodes drawables off the main thread into small
 * bitmaps and keeps them in NightIconCache, so later compositions can draw them at once.
 */
package tv.aldaria.foundation.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.aldaria.foundation.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.sin

/**
 * Matched against a label after categoryText and space removal, so each entry must already be in
 * that normalized, space-free form or it can never match.
 */
private val filmBrands = setOf(
    "bcu", "box", "cineman", "citrus", "cps", "eye", "fresh", "gl", "goldline",
    "joker", "kbc", "kli", "kernel", "liberty", "magic", "clarity", "mm", "minimax",
    "ms", "mytv", "pg", "playx", "skyhigh", "strax", "tviksel", "top", "tvplay",
    "veles", "velilla", "veneratv", "vf", "yosso", "z", "next"
)

/**
 * Strips markup tags and one pair of surrounding brackets, then keeps the text before the first
 * '|' or ':'. Example: "<b>[Top: Movies]</b>" becomes "[Top: Movies]", then "Top: Movies", then
 * "Top", which is returned only if its normalized form is in filmBrands.
 */
fun filmGroupLabel(name: String): String? {
    val label = name
        .replace(Regex("<[^>]*>"), "")
        .trim()
        .removePrefix("[")
        .removeSuffix("]")
        .trim()
        .substringBefore('|')
        .substringBefore(':')
        .trim()
    // Returns the trimmed label in its original casing, not the normalized key; returns null when
    // no brand matches.
    return label.takeIf { categoryText(it).replace(" ", "") in filmBrands }
}

/**
 * The checks run in a fixed order. Flag, adult, adult-private and 4k kinds win over film brands,
 * film brands win over halls, and only a leftover "globe" may inherit a kind from the channels.
 */
fun nightArtworkKind(name: String, channels: List<ChannelEntry> = emptyList()): String {
    val kind = categoryEmblemKind(name)
    if (kind.startsWith("flag:") || kind in listOf("adult", "adult-private", "4k")) return kind
    if (filmGroupLabel(name) != null) return "group"
    val normalized = categoryText(name)
    // A name whose first normalized word equals the first literal is a hall. It becomes the cinema
    // hall when the second literal appears anywhere in the normalized name.
    if (normalized.split(' ').firstOrNull() == "зал") {
        return if (normalized.contains("кино")) "hall-cinema" else "hall"
    }
    if (kind == "globe" && channels.isNotEmpty()) {
        // Inherits only when every channel yields the same kind. For example, all "sport" gives
        // "sport", while a mix of "sport" and "news" gives two distinct values, so singleOrNull is
        // null and the kind stays "globe".
        val inherited = channels.map { categoryEmblemKind(it.channel.name) }.distinct().singleOrNull()
        if (inherited != null && inherited != "globe") return inherited
    }
    return kind
}

@Composable
fun NightIcon(
    @DrawableRes resource: Int,
    modifier: Modifier,
    filter: ColorFilter? = null,
    contentScale: ContentScale = ContentScale.Fit
) {
    val resources = LocalResources.current
    // The state starts from the cache, so an icon decoded earlier draws on the first frame. A
    // change of resource or resources resets the state.
    var bitmap by remember(resource, resources) { mutableStateOf<Bitmap?>(NightIconCache.values[resource]) }
    LaunchedEffect(resource, resources) {
        if (bitmap == null) {
            bitmap = withContext(Dispatchers.IO) {
                // Every acquire is paired with the release in finally, so the slot is returned
                // even when decoding throws.
                NightIconCache.slots.acquire()
                try {
                    // This first pass reads only the dimensions and allocates no pixels.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeResource(resources, resource, bounds)
                    val longest = maxOf(bounds.outWidth, bounds.outHeight)
                    var sample = 1
                    // Doubles the sample size until the longest side is at most 256. For example,
                    // 1024 px goes to 512 and then 256, giving sample 4. Failed bounds (-1) leave
                    // the sample at 1.
                    while (longest / sample > 256) sample *= 2
                    // Reuses the same options with density scaling off, so the sampled size is not
                    // enlarged again. If decoding returns null, nothing is cached and the state
                    // stays null.
                    BitmapFactory.decodeResource(resources, resource, bounds.apply {
                        inJustDecodeBounds = false
                        inSampleSize = sample
                        inScaled = false
                    })?.let { raw ->
                        if (resource != R.drawable.night_hourglass) raw.trimIconPadding() else raw
                    }?.also { NightIconCache.values.put(resource, it) }
                } finally {
                    NightIconCache.slots.release()
                }
            }
        }
    }
    // Nothing is drawn until a bitmap exists, so the icon simply appears once decoding finishes.
    bitmap?.let { Image(
        painter = BitmapPainter(it.asImageBitmap()),
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale,
        colorFilter = filter
    ) }
}

/**
 * Removes transparent source padding so an icon can use its whole drawing area.
 */
private fun Bitmap.trimIconPadding(): Bitmap {
    // Any pixel whose alpha is above 8 counts as visible, and the bounds grow to include it.
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    var left = width
    var right = -1
    var top = height
    var bottom = -1
    pixels.forEachIndexed { index, pixel ->
        if (pixel ushr 24 > 8) {
            val x = index % width
            val y = index / width
            left = minOf(left, x)
            right = maxOf(right, x)
            top = minOf(top, y)
            bottom = maxOf(bottom, y)
        }
    }
    // Keeps the receiver when no pixel is visible (right stays -1) or when the visible box already
    // covers the whole bitmap.
    if (right < left || bottom < top || (left == 0 && top == 0 && right == width - 1 && bottom == height - 1)) {
        return this
    }
    // Crops to the visible box, for example columns 10..89 of 100 give width 80. The source is
    // recycled only when createBitmap produced a new object, so callers must use the returned
    // bitmap.
    return Bitmap.createBitmap(this, left, top, right - left + 1, bottom - top + 1)
        .also { if (it !== this) recycle() }
}

private fun styleFilter(hueDeg: Float): ColorFilter {
    val h = Math.toRadians((hueDeg - 235f).toDouble()).toFloat()
    val c = cos(h)
    val s = sin(h)
    return ColorFilter.colorMatrix(
        ColorMatrix(
            floatArrayOf(
                .213f + .787f * c - .213f * s, .715f - .715f * c - .715f * s, .072f - .072f * c + .928f * s, 0f, 0f,
                .213f - .213f * c + .143f * s, .715f + .285f * c + .140f * s, .072f - .072f * c - .283f * s, 0f, 0f,
                .213f - .213f * c - .787f * s, .715f - .715f * c + .715f * s, .072f + .928f * c + .072f * s, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
        )
    )
}
/**
 * Each colour row is a weighted sum of the input RGB, giving red the largest weights and blue the
 * smallest, with small offsets added to red and green. The result is a warm monochrome, and alpha
 * passes through unchanged.
 */
private val goldCategoryFilter = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            .30f, .59f, .11f, 0f, 14f,
            .26f, .51f, .10f, 0f, 7f,
            .13f, .26f, .05f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
    )
)

private val categoryPictureFilter = ColorFilter.colorMatrix(
    ColorMatrix().apply {
        // Indices 0..14 are the red, green and blue rows, offsets included. The alpha row is left
        // alone, so transparency is kept.
        setToSaturation(.68f)
        // Slightly darken the red, green and blue rows.
        values.forEachIndexed { index, value -> if (index < 15) values[index] = value * .90f }
    }
)

/**
 * Tries the cases in order: country flag, system symbol, adult-private (handed to CategoryEmblem),
 * and finally a drawable chosen by kind.
 */
@Composable
private fun CategoryPicture(
    name: String,
    symbol: TvSymbol,
    channels: List<ChannelEntry>,
    modifier: Modifier
) {
    val countriesReady by CountryNames.ready.collectAsState()
    // Also keyed on channels, because nightArtworkKind may inherit a kind from them.
    val genre = remember(countriesReady, name, channels) { nightArtworkKind(name, channels) }
    // Country categories: globe backdrop with the flag in the corner.
    if (genre.startsWith("flag:")) {
        Box(modifier) {
            NightIcon(R.drawable.approved_globe, Modifier.size(56.dp).align(Alignment.Center), categoryPictureFilter)
            // The 32×20 flag sits at the bottom-end corner over a 56 dp globe.
            NightFlag(genre.removePrefix("flag:"), Modifier.align(Alignment.BottomEnd).size(32.dp, 20.dp), true)
        }
        return
    }
    val system = when (symbol) {
        TvSymbol.HEART -> R.drawable.approved_favorite
        TvSymbol.DOUBLE_HEART -> R.drawable.approved_global
        TvSymbol.HISTORY -> R.drawable.approved_recent
        // Only the exact literal name gets the all-channels icon; other ALL categories fall
        // through to the kind-based picture.
        TvSymbol.ALL -> if (name == "Все каналы") R.drawable.approved_all else null
        else -> null
    }
    if (system != null) {
        // Draws a soft shadow ellipse across the lower quarter and a faint round halo behind the
        // icon.
        Box(modifier.drawBehind {
            drawOval(
                Brush.radialGradient(listOf(Color(0x40000000), Color.Transparent)),
                topLeft = Offset(size.width * .12f, size.height * .72f),
                size = Size(size.width * .76f, size.height * .25f)
            )
            drawCircle(
                Brush.radialGradient(listOf(Color(0x287EABC8), Color.Transparent)),
                radius = size.minDimension * .48f
            )
        }) {
            // Only the all-channels icon uses the gold filter; the other system icons use the
            // standard one.
            NightIcon(system, Modifier.fillMaxSize(), if (system == R.drawable.approved_all) goldCategoryFilter else categoryPictureFilter)
        }
        return
    }
    if (genre == "adult-private") {
        CategoryEmblem(name, symbol, modifier)
        return
    }
    val drawable = when (genre) {
        "group" -> R.drawable.approved_film
        "cinema", "cinema-plus" -> R.drawable.approved_cinema
        "news" -> R.drawable.approved_news
        "entertainment" -> R.drawable.approved_entertainment
        "hall-cinema" -> R.drawable.approved_hall_cinema
        "hall" -> R.drawable.approved_hall
        "kids" -> R.drawable.approved_kids
        "education" -> R.drawable.approved_education
        "regional" -> R.drawable.approved_regional
        "plus" -> R.drawable.approved_plus
        "science" -> R.drawable.approved_science
        "sport" -> R.drawable.approved_sport
        "music" -> R.drawable.approved_music
        "4k" -> R.drawable.approved_uhd
        "adult" -> R.drawable.approved_adult
        "misc" -> R.drawable.approved_globe
        else -> R.drawable.approved_globe
    }
    Box(modifier) {
        NightIcon(drawable, Modifier.fillMaxSize(), categoryPictureFilter)
        // "cinema-plus" reuses the cinema drawable and adds a purple "+" badge in the corner.
        if (genre == "cinema-plus") Box(
            Modifier.align(Alignment.BottomEnd).size(22.dp)
                .background(Color(0xFF6D40D8), RoundedCornerShape(7.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text("+", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Here the kind comes from the name alone, without channels, so a globe category that inherits
 * another kind in CategoryPicture is still sized here as a globe.
 */
@Composable
fun ColumnScope.CategoryTileContent(
    name: String,
    system: TvSymbol,
    count: Int,
    channels: List<ChannelEntry>
) {
    val countriesReady by CountryNames.ready.collectAsState()
    val artworkKind = remember(countriesReady, name) { nightArtworkKind(name) }
    // Wordmark under the picture: the film brand, or the cleaned name for sport and adult categories.
    val filmGroup = remember(name, artworkKind) {
        // The wordmark shows the film brand first; otherwise, for sport and adult only, the name
        // without tags and brackets. In every other case it is null and no wordmark is drawn.
        filmGroupLabel(name) ?: name
            .takeIf { artworkKind in listOf("sport", "adult") }
            ?.replace(Regex("<[^>]*>"), "")
            ?.trim()
            ?.removePrefix("[")
            ?.removeSuffix("]")
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val compact = touchUi()
        // For example, 200 dp of width gives 86 dp, while 300 dp gives 129 dp, which is capped at
        // 108.
        val pictureArea = if (compact) 42.dp else (maxWidth * .43f).coerceAtMost(108.dp)
        Row(
            Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                Modifier.width(pictureArea).fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CategoryPicture(
                        name,
                        system,
                        channels,
                        Modifier.size(
                            if (compact) 40.dp else if (artworkKind.startsWith("flag:")) 72.dp else 56.dp,
                            if (compact) 40.dp else 56.dp
                        )
                    )
                }
                if (filmGroup != null) {
                    FilmGroupWordmark(filmGroup, Modifier.fillMaxWidth().height(18.dp))
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(
                Modifier.weight(1f), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                MobileTileLabel(
                    name, Modifier.fillMaxWidth(),
                    size = if (compact) 14.sp else 18.sp, lines = 2, bold = true,
                    minSize = if (compact) 12.sp else 14.sp
                )
                Spacer(Modifier.height(7.dp))
                MobileTileLabel(
                    channelCountLabel(count),
                    Modifier.background(Color(0x33283240), RoundedCornerShape(6.dp))
                        .padding(horizontal = 5.dp, vertical = 3.dp),
                    Color(0xFFCDD6E3), 13.sp, 1,
                    minSize = 11.sp
                )
            }
        }
    }
}

/**
 * Keeps one formatter per thread, because SimpleDateFormat is not thread-safe. The locale is fixed
 * the first time each thread uses it.
 */
private val epgTimeFormat = object : ThreadLocal<SimpleDateFormat>() {
    override fun initialValue() = SimpleDateFormat("HH:mm", Locale.getDefault())
}

/**
 * The time zone is reset on every call, so a change to the default zone is picked up, while the
 * locale is not. Output is 24-hour, for example "07:05".
 */
fun epgClock(time: Long): String =
    epgTimeFormat.get()!!.apply { timeZone = TimeZone.getDefault() }.format(Date(time))
