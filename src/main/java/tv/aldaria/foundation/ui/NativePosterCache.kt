/*
 * Fetches poster bytes through a disk cache in cacheDir/night_posters, named by the SHA-256 of the
 * URL. A fresh, decodable cached file is returned, and its timestamp is touched so lastModified
 * tracks the last use. Otherwise the bytes are downloaded, checked to be an image and written
 * through a temporary file. The directory is then trimmed, least recently used first.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.sync.Semaphore

internal object NativePosterCache {
    /**
     * Bitmaps are weighed by byteCount, so the limit is 16 MB of bitmap memory, not 16 entries.
     */
    val images = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    val slots = Semaphore(3)

    fun bytes(context: Context, url: String): ByteArray {
        val directory = File(context.cacheDir, "night_posters").apply { mkdirs() }
        // The 64-character hex digest gives a file name that works for any URL.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val file = File(directory, "$key.img")
        // Cached files are reused for up to 30 days
        val fresh = file.takeIf {
            val age = System.currentTimeMillis() - it.lastModified()
            // Empty files, files over 2 MB and files with a negative age (a clock moved back) do
            // not count as fresh.
            it.exists() && it.length() in 1..(2 * 1024 * 1024) && age in 0L..2_592_000_000L
        }
        fresh?.runCatching(File::readBytes)?.getOrNull()
            ?.takeIf { it.isImage() }?.let { cached ->
                file.setLastModified(System.currentTimeMillis())
                return cached
            }
        // A stale, oversized or undecodable file is removed before the new download.
        file.delete()
        val loaded = (URL(url).openConnection().apply {
            connectTimeout = 6_000
            readTimeout = 10_000
            setRequestProperty("User-Agent", "Mozilla/5.0")
        }.getInputStream().use { readLimited(it, 2 * 1024 * 1024) })
        // require throws IllegalArgumentException, so a non-image response is never written to
        // disk.
        require(loaded.isImage()) { "Ответ не является изображением" }
        // Failures while caching are swallowed, and the downloaded bytes are still returned.
        runCatching {
            // The nanoTime suffix keeps concurrent downloads of the same URL from sharing a
            // temporary file.
            val temporary = File(directory, "$key.${System.nanoTime()}.tmp")
            try {
                temporary.writeBytes(loaded)
                temporary.renameTo(file)
            } finally {
                // After a successful rename the temporary file is gone, so this only removes a
                // leftover from a failed write or rename.
                temporary.delete()
            }
            // Trim the oldest images until the cache fits in 32 MB
            var size = 0L
            val images = directory.listFiles().orEmpty()
                .filter { it.extension == "img" }.sortedBy { it.lastModified() }
            images.forEach { size += it.length() }
            // With 34 MB in the directory, the oldest files are removed until the total is at most
            // 32 MB. The size drops only when a delete succeeds.
            images.forEach { image ->
                if (size <= 32 * 1024 * 1024) return@forEach
                val imageSize = image.length()
                if (image.delete()) size -= imageSize
            }
        }
        return loaded
    }

    private fun ByteArray.isImage(): Boolean {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(this, 0, size, options)
        // inJustDecodeBounds reads only the header, so no bitmap is allocated.
        return options.outWidth > 0 && options.outHeight > 0
    }
}
