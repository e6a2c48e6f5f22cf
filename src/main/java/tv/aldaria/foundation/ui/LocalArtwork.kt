/*
 * Draws a drawable resource as a Compose image and decodes it off the main thread at a reduced
 * size, sharing results through LocalArtCache. LocalArtwork starts from any cached bitmap. It then
 * takes the cache mutex on the IO dispatcher, checks the cache again and otherwise decodes and
 * stores the result. decodeArtwork first reads only the image bounds, picks a maximum edge for the
 * resource and decodes with a power-of-two sample size.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.aldaria.foundation.R

@Composable
fun LocalArtwork(resource: Int, modifier: Modifier, contentScale: ContentScale = ContentScale.Fit) {
    val context = LocalContext.current
    // The initial value is read straight from the cache, so cached art draws on the first frame.
    // Using resource as the key restarts loading when it changes.
    val bitmap by produceState<Bitmap?>(LocalArtCache.images.get(resource), resource) {
        value = withContext(Dispatchers.IO) {
            LocalArtCache.lock.withLock {
                // Checking again under the lock means concurrent callers decode a resource only
                // once. A decode failure gives null.
                LocalArtCache.images.get(resource) ?: runCatching {
                    decodeArtwork(context, resource)?.also { LocalArtCache.images.put(resource, it) }
                }.getOrNull()
            }
        }
    }
    // Nothing is drawn while the bitmap is null.
    bitmap?.let {
        Image(it.asImageBitmap(), null, modifier, contentScale = contentScale)
    }
}

private fun decodeArtwork(context: Context, resource: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true; inScaled = false }
    BitmapFactory.decodeResource(context.resources, resource, bounds)
    // Largest allowed edge of the decoded bitmap, in pixels
    val limit = when (resource) {
        R.drawable.art68_mobile_ad_ytv, R.drawable.art68_mobile_ad_vpn -> 1280
        R.drawable.art68_mobile_tv, R.drawable.art68_mobile_cinema, R.drawable.art68_mobile_ai,
        R.drawable.art68_mobile_search,
        R.drawable.art69_mobile_ad_ytv, R.drawable.art69_mobile_ad_vpn,
        R.drawable.art58_ad_ytv, R.drawable.art58_ad_vpn, R.drawable.art56_ad_ytv, R.drawable.art56_ad_vpn,
        R.drawable.art56_kid_background -> 1024
        R.drawable.art56_avatar_man, R.drawable.art56_avatar_woman,
        R.drawable.art56_avatar_boy, R.drawable.art56_avatar_girl -> 256
        else -> 512
    }
    var size = 1
    // Doubles the sample size until the longer edge fits the limit: a 3000-pixel edge with limit
    // 1024 gives 3000, then 1500, then 750, so size is 4.
    while (maxOf(bounds.outWidth, bounds.outHeight) / size > limit) size *= 2
    // Reuses the bounds options with inScaled still false, so density scaling is not added on top
    // of sampling.
    val options = bounds.apply { inSampleSize = size; inJustDecodeBounds = false }
    return BitmapFactory.decodeResource(context.resources, resource, options)
}
