/*
 * Shared singleton holding a byte-sized bitmap cache and a four-permit semaphore.
 */
package tv.aldaria.foundation.ui

import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.sync.Semaphore

internal object ArtworkCache {
    /**
     * Capacity counts bytes, since sizeOf returns byteCount: 12 MiB in total.
     */
    val bitmaps = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    val slots = Semaphore(4)
}
