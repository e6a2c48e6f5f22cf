/*
 * Reads the URI's stream through readLimited with a byte limit and decodes the bytes into a
 * string.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.net.Uri

/**
 * A null stream raises IllegalStateException, and use closes the stream afterwards.
 */
internal suspend fun readCinemaFileContent(c: Context, uri: Uri): String =
    c.contentResolver.openInputStream(uri)?.use { input ->
        decodePlaylistBytes(readLimited(input, 8388608))
    } ?: error("Не удалось открыть файл")
