/*
 * Builds the Compose cinema catalogue UI from JSON movie cards. Small helper functions read the
 * title, type, year, poster URL and rating from each card. NativePoster loads and downsamples the
 * poster on the IO dispatcher, limiting concurrent loads through NativePosterCache.slots and
 * keeping decoded bitmaps in NativePosterCache.images. CinemaPosterTile puts that poster together
 * with a quality badge, rating, genre label and availability line taken from a
 * CinemaAvailabilityResult. The remaining composables pick the screen by the active viewer profile
 * and parse detail cards.
 */
package tv.aldaria.foundation.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import kotlin.math.max

/**
 * Uses the name field when title is blank; the placeholder appears only when name is missing
 * entirely, so a blank name yields a blank title.
 */
private fun nativeTitle(card: JSONObject): String = card.optString("title").ifBlank { card.optString("name", "Без названия") }
/**
 * Because && binds tighter than ||, a card counts as tv when media_type is "tv" or when it has
 * name but no title; for example {name:"X"} is tv, but {title:"Y", name:"X"} is a movie.
 */
private fun nativeType(card: JSONObject): String = if (card.optString("media_type") == "tv" || card.has("name") && !card.has("title")) "tv" else "movie"
/**
 * A card with no id still gets a key with an empty id part, such as "movie:".
 */
private fun nativeKey(card: JSONObject): String = "${nativeType(card)}:${card.optString("id")}"
/**
 * Returns the first four characters of the date, so "2019-05-01" becomes "2019"; when both dates
 * are missing it returns an empty string.
 */
private fun nativeYear(card: JSONObject): String = card.optString("release_date").ifBlank { card.optString("first_air_date") }.take(4)
private fun nativePoster(card: JSONObject): String = card.optString("a4_poster")
/**
 * A missing or zero vote_average shows the placeholder; 7.46 becomes "★ 7.5", and Locale.ROOT
 * keeps the decimal point a dot.
 */
private fun nativeRating(card: JSONObject): String = card.optDouble("vote_average", 0.0).takeIf { it > 0.0 }?.let { "★ ${String.format(Locale.ROOT, "%.1f", it)}" } ?: "Без оценки"

@Composable
fun NativePoster(card: JSONObject, modifier: Modifier) {
    val url = nativePoster(card)
    val context = LocalContext.current
    // The state is re-seeded from the cache whenever the URL changes, so a cached poster appears
    // at once with no load.
    val image = remember(url) { mutableStateOf(NativePosterCache.images[url]) }
    LaunchedEffect(url) {
        // Cached images and non-http(s) URLs, including a blank one, skip loading, and the first
        // letter of the title stays as the placeholder.
        if (image.value != null || (!url.startsWith("https://") && !url.startsWith("http://"))) return@LaunchedEffect
        // The effect is cancelled when the tile leaves composition, so a tile scrolled past within
        // this delay never starts a fetch.
        delay(120)
        image.value = withContext(Dispatchers.IO) {
            NativePosterCache.slots.acquire()
            try {
                // Checked after the slot is obtained, so a tile cancelled while waiting releases
                // its slot through finally without fetching.
                coroutineContext.ensureActive()
                // Any fetch, decode or require failure becomes null, leaving the text placeholder
                // in place.
                runCatching {
                    val bytes = NativePosterCache.bytes(context, url)
                    // A bounds-only decode reads the dimensions without allocating pixels; zero
                    // sizes mean the bytes are not an image.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    require(bounds.outWidth > 0 && bounds.outHeight > 0)
                    // Downsample by powers of two until the longer side fits in 600 px.
                    var sample = 1
                    // Integer division is used here; a 2000x3000 poster gives 3000, 1500 and 750
                    // before stopping at sample 8, which decodes to about 250x375.
                    while (max(bounds.outWidth, bounds.outHeight) / sample > 600) sample *= 2
                    val options = BitmapFactory.Options().apply { inSampleSize = sample }
                    // Only a successful decode is cached; a null result is not stored.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.also { NativePosterCache.images.put(url, it) }
                }.getOrNull()
            } finally { NativePosterCache.slots.release() }
        }
    }
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFF171D28)), contentAlignment = Alignment.Center) {
        image.value?.let {
            Image(it.asImageBitmap(), nativeTitle(card), Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } ?: Text(nativeTitle(card).take(1), color = Color(0xFF66748A), fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun CinemaPosterTile(card: JSONObject, status: CinemaAvailabilityResult?, onClick: () -> Unit) {
    TvTile(Modifier.fillMaxWidth(), onClick, contentPadding = 0.dp, background = Color(0xFF35121C), cornerRadius = 16.dp) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f / 1.5f), contentAlignment = Alignment.TopStart) {
            NativePoster(card, Modifier.fillMaxSize())
            // Without a status the stream list is empty, and the badge is drawn only when the
            // badge text is not blank.
            val badge = nightQualityBadge(status?.movie?.streams.orEmpty())
            if (badge.isNotBlank()) Surface(Modifier.align(Alignment.TopStart).padding(7.dp), RoundedCornerShape(5.dp), color = Color(0xDD09090C)) {
                Text(badge, Modifier.padding(horizontal = 6.dp, vertical = 3.dp), color = if (badge == "4\u041a") Color(0xFFFFD26A) else Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Surface(Modifier.align(Alignment.TopEnd).padding(8.dp), RoundedCornerShape(8.dp), color = Color(0xDD151A22)) {
                Text(nativeRating(card), Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = Color(0xFFE7C97C), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(nativeTitle(card), Modifier.heightIn(min = 40.dp), color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Genre checks win over the card type: anime first, then a case-insensitive "мульт"
            // match, then tv as a series, otherwise a film.
            val type = status?.movie?.genres.orEmpty().let { g -> when { cinemaIsAnime(g) -> "Аниме"; g.contains("мульт", true) -> "Мультфильм"; nativeType(card) == "tv" -> "Сериал"; else -> "Фильм" } }
            Text("${nativeYear(card)} · $type", color = tvMuted, fontSize = 12.sp)
            Text(when {
                // Comparing status?.state to AVAILABLE smart-casts status to non-null, and the
                // null branch must come before the STALE branch reads status.state.
                status?.state == CinemaAvailabilityState.AVAILABLE -> status.message.removePrefix("Доступно · ")
                status == null -> "Открыть карточку"
                status.state == CinemaAvailabilityState.STALE -> "Сохранено · проверим просмотр"
                else -> "Просмотр недоступен"
            }, color = if (status?.state == CinemaAvailabilityState.AVAILABLE) Color(0xFF93D3AC) else tvMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Accepts only a remoteId like "tmdb:550" with a positive integer and returns an empty string
 * otherwise; "tmdb:0" and "kp:5" both give "".
 */
fun nightLampaCard(movie: CinemaMovie): String {
    val id = movie.remoteId.takeIf { it.startsWith("tmdb:") }?.removePrefix("tmdb:")?.toIntOrNull()?.takeIf { it > 0 }
        ?: return ""
    return JSONObject().put("id", id).put("source", "tmdb")
        .put("media_type", if (movie.contentType == "tv") "tv" else "movie")
        .put("title", movie.title).toString()
}

@Composable
fun A4NativeCinemaScreen(onBack: () -> Unit, initialQuery: String = "", initialSource: String = "auto", onOpenLampa: ((CinemaMovie) -> Unit)? = null) {
    val context = LocalContext.current
    // A child profile gets ChildCinemaScreen, which receives only onBack, so the query, source and
    // Lampa callback are not passed to it.
    if (AiProfiles.active(context) == ViewerKind.CHILD) ChildCinemaScreen(onBack)
    else NightCinemaTheme { NightMediaScreen(onBack, initialQuery, initialSource, onOpenLampa) }
}

@Composable
fun NativeMovieDetails(initial: JSONObject, onBack: () -> Unit) {
    // A missing or unparseable a4_movie object leads to the fallback message instead of a crash.
    val movie = initial.optJSONObject("a4_movie")?.let { runCatching { movieFromJson(it) }.getOrNull() }
    NightCinemaTheme {
        if (movie != null) NightMediaDetails(movie, onBack) else {
            // Registered only in the fallback branch, so the system back button calls onBack
            // there.
            BackHandler(onBack = onBack)
            Column(Modifier.fillMaxSize().nightCinemaBackdrop().padding(24.dp)) {
                TvActionButton("Назад", onClick = onBack)
                Text("Сведения о фильме отсутствуют.", color = tvMuted)
            }
        }
    }
}
