package tv.aldaria.foundation.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Цвет группы считается не из названия, а из логотипов её каналов — по картине,
 * которую зритель видит.
 *
 * Логотипы скачиваются и сэмплируются крошечными загрузками (≤48 px, ≤512 КБ),
 * их вклад от всей группы складывается по полосам HSV, и берётся доминирующая
 * «цветная» полоса.
 *
 * Ограничение: не больше 2 загрузок одновременно на весь процесс.
 *
 * Кэш — JSON-файл на SHA-256 списка логотипов группы (вместе с числом каналов
 * на каждый логотип); запись считается свежей в течение суток.
 */
object GroupVisualStyles {

    private val slots = Semaphore(2)

    suspend fun analyse(context: Context, channels: List<ChannelEntry>): GroupVisualStyle =
        withContext(Dispatchers.IO) {
            val urls = channels.map { it.channel.logo }
                .filter { it.startsWith("http://") || it.startsWith("https://") }
                .groupingBy { it }.eachCount()
            val keys = urls.keys.sorted()
            if (keys.isEmpty()) return@withContext GroupVisualStyle()

            // Sorting the keys makes channel order irrelevant, and including each logo's channel
            // count means the same logos with different counts get separate cache entries.
            val fingerprint = MessageDigest.getInstance("SHA-256")
                .digest(keys.joinToString("\n") { "$it x ${urls[it]}" }.toByteArray())
                .joinToString("") { "%02x".format(it) }
            val cacheDir = File(context.cacheDir, "a4_group_styles").apply { mkdirs() }
            val cacheFile = File(cacheDir, "$fingerprint.json")
            // Entries younger than 24 h are reused; a stale or unparsable file falls through to
            // recomputing and overwriting.
            if (cacheFile.isFile && System.currentTimeMillis() - cacheFile.lastModified() < 24L * 60 * 60 * 1000) {
                runCatching { JSONObject(cacheFile.readText()) }.getOrNull()?.let { json ->
                    return@withContext GroupVisualStyle(
                        json.optDouble("hue", 235.0).toFloat(),
                        json.optBoolean("angular"),
                        json.optInt("samples"),
                    )
                }
            }

            // Hue не усредняется (среднее красного и синего дало бы пурпур):
            // 36 бинов по 10°, вклад пикселя — насыщенность × яркость, вклад
            // логотипа умножается на число каналов группы с этим логотипом.
            val weights = FloatArray(36)
            var measured = 0
            var angularPixels = 0L
            var edgePixels = 0L
            keys.forEach { url ->
                currentCoroutineContext().ensureActive()
                // The permit covers only download and decode, so the two-slot limit applies to
                // network work, not pixel analysis.
                val bitmap = slots.withPermit {
                    // Checked again because waiting for a permit can outlast cancellation.
                    currentCoroutineContext().ensureActive()
                    // Any failure (non-2xx status, read error, undecodable bytes) gives null,
                    // skipping this logo; it does not count toward samples.
                    runCatching {
                        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 2500
                            readTimeout = 2500
                        }
                        try {
                            require(connection.responseCode in 200..299)
                            val raw = connection.inputStream.use { readLimited(it, 512 * 1024) }
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
                            require(bounds.outWidth > 0 && bounds.outHeight > 0)
                            bounds.inJustDecodeBounds = false
                            // The decoder may round this down to a power of two, so the bitmap can
                            // exceed 48 px (300 px: 300/48 = 6, decoded at 1/4 = 75 px); the step
                            // below thins the scan.
                            bounds.inSampleSize = (maxOf(bounds.outWidth, bounds.outHeight) / 48).coerceAtLeast(1)
                            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
                        } finally {
                            connection.disconnect()
                        }
                    }.getOrNull()
                } ?: return@forEach
                try {
                    val hsv = FloatArray(3)
                    val bins = FloatArray(36)
                    var score = 0f
                    val step = maxOf(1, maxOf(bitmap.width, bitmap.height) / 48)
                    var y = 0
                    while (y < bitmap.height) {
                        var x = 0
                        while (x < bitmap.width) {
                            val color = bitmap.getPixel(x, y)
                            // Pixels with alpha below 180 are ignored for both hue and edges, so
                            // transparent backgrounds add nothing.
                            if (Color.alpha(color) >= 180) {
                                Color.colorToHSV(color, hsv)
                                if (hsv[1] > 0.25f && hsv[2] > 0.2f) {
                                    val weight = hsv[1] * hsv[2]
                                    bins[(hsv[0] / 10f).toInt().coerceIn(0, 35)] += weight
                                    score += weight
                                }
                                // Edges need the right and lower neighbours in bounds, so the last
                                // sampled row and column are skipped.
                                if (x + step < bitmap.width && y + step < bitmap.height) {
                                    val lum = { px: Int -> (Color.red(px) + Color.green(px) + Color.blue(px)) / 3 }
                                    val dx = kotlin.math.abs(lum(color) - lum(bitmap.getPixel(x + step, y)))
                                    val dy = kotlin.math.abs(lum(color) - lum(bitmap.getPixel(x, y + step)))
                                    if (dx + dy > 80) {
                                        edgePixels++
                                        // Резкий перепад, идущий преимущественно в одном направлении.
                                        if (kotlin.math.abs(dx - dy) > 60) angularPixels++
                                    }
                                }
                            }
                            x += step
                        }
                        y += step
                    }
                    // Each logo is normalised by its own score so a large, saturated logo doesn't
                    // outweigh others, then multiplied by its channel count (a logo shared by 3
                    // channels weighs 3×).
                    if (score > 0f) for (i in bins.indices) weights[i] += bins[i] / score * (urls[url] ?: 1)
                    measured++
                } finally {
                    bitmap.recycle()
                }
            }

            val bestBin = weights.indices.maxByOrNull { weights[it] } ?: 23
            // The hue is the bin centre, e.g. bin 23 (230–240°) gives 235°; with no coloured
            // pixels at all it falls back to 235.
            val result = GroupVisualStyle(
                hue = if (weights.sum() > 0f) bestBin * 10f + 5f else 235f,
                // Доля направленных перепадов среди всех резких перепадов яркости.
                angular = edgePixels > 0 && angularPixels.toDouble() / edgePixels > 0.6,
                samples = measured,
            )
            // Не кэшируем случай «логотипы есть, но ни один не загрузился» (обрыв
            // сети): иначе группа осталась бы без стиля до истечения кэша вместо
            // того, чтобы считаться при следующем вызове.
            if (measured > 0) runCatching {
                // Кэш не растёт бесконечно: в каталоге больше 300 записей —
                // выкидываем 50 самых старых.
                if ((cacheDir.listFiles()?.size ?: 0) > 300) {
                    cacheDir.listFiles()?.sortedBy { it.lastModified() }?.take(50)?.forEach { it.delete() }
                }
                // Writing to a temp file then renaming keeps readers from seeing half-written
                // JSON; if the rename fails, the next call recomputes.
                val tmp = File(cacheDir, "$fingerprint.tmp")
                tmp.writeText(
                    JSONObject()
                        .put("hue", result.hue)
                        .put("angular", result.angular)
                        .put("samples", measured)
                        .toString(),
                )
                if (!tmp.renameTo(cacheFile)) tmp.delete()
            }
            result
        }

}
