/*
 * Orders streams by how well this device can decode them. order ranks each stream against the
 * device's video decoders and passes that rank to cinemaCompatibleOrder. That function sorts by
 * rank, then by height limited to the cap, then by codec preference. The decoder list is read
 * once, on first use. If reading it fails, the list is empty, so every stream with a known codec
 * ranks -1.
 */
package tv.aldaria.foundation.ui

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import java.util.Locale

object CinemaDevicePlayback {
    private val decoders by lazy {
        runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .codecInfos
                .filterNot { it.isEncoder }
        }.getOrDefault(emptyList())
    }

    fun order(streams: List<CinemaStream>, cap: Int): List<CinemaStream> =
        cinemaCompatibleOrder(streams, cap) { rank(it, cap) }

    // 2: hardware decoder, 1: unknown codec, 0: software decoder only, -1: no decoder
    private fun rank(stream: CinemaStream, cap: Int): Int {
        // Codec names outside these four get rank 1 without any decoder check.
        val mimeType = when (stream.videoCodec.lowercase(Locale.ROOT)) {
            "avc" -> MediaFormat.MIMETYPE_VIDEO_AVC
            "hevc" -> MediaFormat.MIMETYPE_VIDEO_HEVC
            "av1" -> MediaFormat.MIMETYPE_VIDEO_AV1
            "vp9" -> MediaFormat.MIMETYPE_VIDEO_VP9
            else -> return 1
        }
        var decodable = false
        decoders.forEach { decoder ->
            if (decoder.supportedTypes.none { it.equals(mimeType, true) }) return@forEach
            val supported = runCatching {
                val video = decoder.getCapabilitiesForType(mimeType).videoCapabilities
                    ?: return@runCatching false
                // A stream taller than cap is checked at its scaled size. For example, 3840×2160
                // with cap 1080 is checked as 1920×1080. The Long math keeps the product from
                // overflowing.
                val downscaled = stream.height > 0 && cap > 0 && stream.height > cap
                val targetHeight = if (downscaled) cap else stream.height
                val targetWidth = if (downscaled && stream.width > 0)
                    ((stream.width.toLong() * targetHeight) / stream.height).toInt()
                else
                    stream.width
                // If either size is unknown, the decoder counts as supported. A decoder that
                // handles 1280×720 also counts as supported.
                targetWidth <= 0 || targetHeight <= 0
                    || video.isSizeSupported(targetWidth, targetHeight)
                    || video.isSizeSupported(1280, 720)
            }.getOrDefault(false)
            if (!supported) return@forEach
            decodable = true
            // From Android Q the platform flag is used. Before that, known software codec name
            // prefixes and ".sw." are treated as not hardware.
            val hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                decoder.isHardwareAccelerated
            } else {
                val name = decoder.name.lowercase(Locale.ROOT)
                !name.startsWith("omx.google.")
                    && !name.startsWith("c2.android.")
                    && !name.startsWith("c2.google.")
                    && !name.contains(".sw.")
            }
            // The first hardware decoder that can play the stream ends the scan. Software decoders
            // only mark the stream as decodable.
            if (hardware) return 2
        }
        return if (decodable) 0 else -1
    }
}

internal fun cinemaCompatibleOrder(
    streams: List<CinemaStream>,
    cap: Int,
    decoderRank: (CinemaStream) -> Int,
): List<CinemaStream> {
    // Copies of a URL are removed first, and the first one is kept.
    val unique = streams.distinctBy { it.url }
    val byRank = compareByDescending(decoderRank)
    val byHeight =
        byRank.thenComparator { a, b ->
            val first = if (cap == 0) b.height else minOf(b.height, cap)
            val second = if (cap == 0) a.height else minOf(a.height, cap)
            first.compareTo(second)
        }
    // Preference goes avc, then hevc, then vp9, then anything else. The comparison is case
    // sensitive.
    fun codecRank(codec: String): Int = when (codec) { "avc" -> 3; "hevc" -> 2; "vp9" -> 1; else -> 0 }
    return unique.sortedWith(byHeight.thenComparator { a, b -> codecRank(b.videoCodec).compareTo(codecRank(a.videoCodec)) })
}
