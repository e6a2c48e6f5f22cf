package tv.aldaria.foundation.ui

import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.sync.Semaphore

// Global poster decode budget: two parallel decodes and an 8 MB bitmap cache
// sized by byte count.
internal object PosterImages {
    val slots = Semaphore(permits = 2)

    /**
     * The limit is in bytes because sizeOf returns byteCount. One 1000×1500 ARGB_8888 poster takes
     * 6,000,000 bytes of the 8,388,608.
     */
    val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
}
