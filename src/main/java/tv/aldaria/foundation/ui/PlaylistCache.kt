package tv.aldaria.foundation.ui

import android.util.LruCache

internal object PlaylistCache {
    val values = object : LruCache<String, PlaylistData>(40_000) {
        override fun sizeOf(key: String, value: PlaylistData) =
            value.channels.size.coerceIn(1, 20_000)
    }
}

/** The cached value of [key], or [make]'s value, which is then cached. */
internal inline fun <K : Any, V : Any> LruCache<K, V>.getOrPut(key: K, make: () -> V): V =
    get(key) ?: make().also { put(key, it) }

internal operator fun <K : Any, V : Any> LruCache<K, V>.set(key: K, value: V) {
    put(key, value)
}
