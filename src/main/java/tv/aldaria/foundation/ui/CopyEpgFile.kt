/*
 * Streams the content behind a Uri into a new, randomly named .xml file in app-private storage,
 * rejects input over 256 MiB, then passes the file's URI to EpgHub.add. runCatching turns any
 * thrown exception into a failed Result.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

internal fun copyEpgFile(
    context: Context,
    uri: Uri,
): Result<Unit> = runCatching {
    val directory = File(context.filesDir, "a4_epg_imports").apply { mkdirs() }
    val target = File(directory, "${UUID.randomUUID()}.xml")
    try {
        context.contentResolver.openInputStream(uri)
            ?.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(65536)
                    var size = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        // The size is checked before each chunk is written, so the file never
                        // grows past 268435456 bytes.
                        require(size <= 256L * 1024 * 1024) { "EPG превышает 256 МБ" }
                        output.write(buffer, 0, read)
                    }
                }
            } ?: error("Не удалось прочитать файл")
        EpgHub.add(context, target.toURI().toString())
    } catch (exception: Exception) {
        // The partial or unregistered copy is deleted before the exception is rethrown.
        target.delete()
        throw exception
    }
}
