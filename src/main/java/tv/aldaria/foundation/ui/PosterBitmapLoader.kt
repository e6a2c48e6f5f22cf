/*
 * Downloads a poster image while holding one of the shared permits, reads at most 2 MiB of it,
 * decodes it downsampled, and caches the decoded bitmap under its URL. The first decode reads only
 * the dimensions, which set the sample factor for the second decode. Any thrown error or
 * undecodable data gives null, and nothing is cached then.
 */
package tv.aldaria.foundation.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.sync.withPermit

suspend fun loadPosterBitmap(url: String): Bitmap? = PosterImages.slots.withPermit {
    runCatching {
        val connection = URL(url).openConnection()
        connection.connectTimeout = 4_000
        connection.readTimeout = 4_000
        val bytes = connection.getInputStream().use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            // Read at most 2 MiB of image data
            while (output.size() < 2 * 1024 * 1024) {
                // Each read is capped by the bytes still allowed, so the total never passes 2 MiB.
                val read = stream.read(buffer, 0, minOf(buffer.size, 2 * 1024 * 1024 - output.size()))
                if (read < 0) break
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // For example, a 1280x720 image gives 1280 / 320 = 4, while images under 320 pixels get 1
        // and stay full size.
        val sample = (max(bounds.outHeight, bounds.outWidth) / 320).coerceAtLeast(1)
        BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )?.also { PosterImages.cache.put(url, it) }
    }.getOrNull()
}
