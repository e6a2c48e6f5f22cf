/*
 * Speech helpers: one measures how loud a sample buffer is, the other screens relative archive
 * paths.
 */
package tv.aldaria.foundation.ui

import kotlin.math.sqrt

/**
 * Root mean square of the samples; an empty buffer gives 0.0.
 */
fun speechEnergy(samples: FloatArray): Double {
    if (samples.isEmpty()) return 0.0
    var sum = 0.0
    for (sample in samples) sum += (sample * sample).toDouble()
    return sqrt(sum / samples.size)
}

fun speechArchivePathAllowed(path: String): Boolean {
    if (path.isBlank() || path.startsWith('/') || '\\' in path || ':' in path) return false
    // Allows at most 8 segments, none of them blank, '.' or '..'.
    val parts = path.split('/')
    return parts.size <= 8 && parts.all { it.isNotBlank() && it != "." && it != ".." }
}
