package tv.aldaria.foundation.ui

import android.util.LruCache

private object PlaylistCache {
    val values = object : LruCache<String, PlaylistData>(40_000) {
        override fun sizeOf(key: String, value: PlaylistData) =
            value.channels.size.coerceIn(1, 20_000)
    }
}
