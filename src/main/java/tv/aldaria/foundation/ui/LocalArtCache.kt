/*
 * Shared bitmap cache keyed by resource id and limited to 12 MiB of bitmap bytes, with a mutex
 * that serializes loads.
 */
package tv.aldaria.foundation.ui

import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.sync.Mutex

internal object LocalArtCache {
    val lock = Mutex()
    val images = object : LruCache<Int, Bitmap>(12 * 1024 * 1024) {
        override fun sizeOf(key: Int, value: Bitmap): Int = value.byteCount
    }
}
