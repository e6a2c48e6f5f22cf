/*
 * Shows channel logos and media posters as bitmaps loaded on Dispatchers.IO. While no bitmap is
 * available, the plate shows up to two uppercase initials of the name instead. ChannelArtwork and
 * MediaPoster each start from a cached bitmap when the URL is not blank, load through
 * loadPosterBitmap on a miss, and pass the result to the shared ArtworkImage, which picks between
 * image and initials. ChannelArtwork also throttles loads with the ArtworkCache.slots permit and
 * stores what it loads in ArtworkCache.bitmaps. MediaPoster starts from PosterImages.cache and
 * loads without a permit. MediaCard places a 2:3 poster above a title and a caption inside a
 * TvTile.
 */
package tv.aldaria.foundation.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/** Channel logo on the chosen logo plate ([LogoAppearance]); the name's initials while none loads. */
@Composable
fun ChannelArtwork(url: String, name: String, modifier: Modifier = Modifier) {
    // The plate colour is collected as state, so changing the logo appearance recomposes every
    // visible logo with the new plate.
    val plate = Color(LogoAppearance.state(LocalContext.current).collectAsState().value)
    // The initial value is the cached bitmap, so a cached logo appears on the first frame. Keying
    // on url restarts the producer when the card is reused for another channel. A blank url yields
    // null and leaves the initials.
    val bitmap by produceState(url.takeIf(String::isNotBlank)?.let { ArtworkCache.bitmaps.get(it) }, url) {
        // The load runs only on a cache miss with a non-blank url. A null result (a failed load)
        // is not put into the cache, so the next composition with that URL tries again.
        if (value == null && url.isNotBlank()) value = withContext(Dispatchers.IO) {
            // The permit bounds how many logo loads run at once across all ChannelArtwork
            // instances.
            ArtworkCache.slots.withPermit { loadPosterBitmap(url) }
        }?.also { ArtworkCache.bitmaps.put(url, it) }
    }
    Box(modifier.background(plate), contentAlignment = Alignment.Center) {
        // The text colour follows the plate's luminance. A white plate (luminance 1.0) gets the
        // dark navy initials, while a dark plate at or below 0.5 gets white ones.
        ArtworkImage(bitmap, name, ContentScale.Fit, if (plate.luminance() > 0.5f) Color(0xFF1C2533) else Color.White)
    }
}

/** Poster image from [url]; the name on a dark plate while none loads. */
@Composable
fun MediaPoster(url: String, name: String, modifier: Modifier = Modifier) {
    // Same start-from-cache rule as ChannelArtwork, keyed on url, with initials shown for a blank
    // url.
    val bitmap by produceState(url.takeIf(String::isNotBlank)?.let { PosterImages.cache.get(it) }, url) {
        // Unlike ChannelArtwork, this load takes no permit and does not write its result into a
        // cache here.
        if (value == null && url.isNotBlank()) value = withContext(Dispatchers.IO) { loadPosterBitmap(url) }
    }
    // Posters sit on a fixed dark plate, so the light initials colour below stays readable.
    Box(modifier.background(Color(0xFF242B38)), contentAlignment = Alignment.Center) {
        ArtworkImage(bitmap, name, ContentScale.Crop, Color(0xFFDCE3EC))
    }
}

/**
 * Draws the bitmap scaled to fill the box, or the name's initials when the bitmap is null.
 */
@Composable
private fun ArtworkImage(bitmap: Bitmap?, name: String, scale: ContentScale, textColor: Color) {
    // Initials come from the first two non-blank words, so doubled spaces don't create empty
    // tokens. For example, "Первый канал HD" gives "ПК". A one-word name gives one letter, and an
    // empty name gives empty text.
    if (bitmap != null) Image(bitmap.asImageBitmap(), name, Modifier.fillMaxSize(), contentScale = scale)
    else Text(
        name.split(' ').filter(String::isNotBlank).take(2).joinToString("") { it.take(1) }.uppercase(),
        Modifier.padding(4.dp), color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1,
    )
}

/** Poster card with title, year and a label line under it. */
@Composable
fun MediaCard(poster: String, title: String, year: String, label: String, onClick: () -> Unit) {
    // The fixed 150 dp width together with the 2:3 aspect ratio below gives every card in a row
    // the same poster height.
    TvTile(Modifier.width(150.dp), onClick, contentPadding = 6.dp, compact = true, spacing = 4.dp) {
        MediaPoster(poster, title, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
        Text(title, color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Blank parts are dropped before joining, so a year of "2021" with an empty label shows
        // "2021" with no stray separator.
        Text(listOf(year, label).filter(String::isNotBlank).joinToString(" · "), color = tvMuted, fontSize = 12.sp, maxLines = 1)
    }
}
