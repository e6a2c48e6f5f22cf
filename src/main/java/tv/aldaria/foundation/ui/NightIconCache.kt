/*
 * Shares app-wide icon state: a three-permit semaphore that callers can use to bound concurrent
 * work, and a bitmap LRU cache whose 6 MiB limit is counted in bitmap bytes.
 */
package tv.aldaria.foundation.ui

import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.sync.Semaphore

internal object NightIconCache {
    val slots = Semaphore(3)
    val values: LruCache<Int, Bitmap> = object : LruCache<Int, Bitmap>(6 * 1024 * 1024) {
        override fun sizeOf(key: Int, value: Bitmap): Int = value.byteCount
    }
}
