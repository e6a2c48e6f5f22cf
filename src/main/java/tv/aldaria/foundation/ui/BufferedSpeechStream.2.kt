/*
 * Reads a stream to its end into one byte array, throwing IllegalArgumentException once the
 * running total would pass the given limit.
 */
package tv.aldaria.foundation.ui

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val chunk = ByteArray(16 * 1024)
    while (true) {
        val read = read(chunk)
        if (read < 0) break
        // Checked before writing, so with limit 100, 64 bytes held and 64 more read, it fails
        // without buffering 128.
        require(output.size() + read <= limit) { "Слишком большой HLS-манифест" }
        output.write(chunk, 0, read)
    }
    return output.toByteArray()
}
