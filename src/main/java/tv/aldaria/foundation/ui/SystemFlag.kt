/*
 * Renders a country flag by turning a letter code into a flag emoji, drawing it onto an Android
 * bitmap and trimming it to its visible pixels. The trimmed bitmap is stored in SystemFlagCache
 * under the code, so later compositions start with a ready image and skip rendering. Rendering
 * runs on Dispatchers.Default inside produceState, and the Canvas draws nothing while the state is
 * still null.
 */
package tv.aldaria.foundation.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun SystemFlag(code: String, modifier: Modifier, fillBounds: Boolean = false) {
    val initial = SystemFlagCache.values[code]?.asImageBitmap()
    val state = produceState<ImageBitmap?>(initial, code) {
        // Stops when the state already holds an image, such as one found in the cache, so no
        // rendering is repeated.
        if (value != null) return@produceState

        // Any exception thrown while rendering or cropping is caught by runCatching, and getOrNull
        // turns it into a null state.
        value = withContext(Dispatchers.Default) {
            runCatching {
                // Each letter becomes its regional indicator symbol, forming the flag emoji.
                val emoji = code.map { char ->
                    String(Character.toChars(char.code - 'A'.code + Character.codePointAt("🇦", 0)))
                }.joinToString("")

                // The 96px white text is drawn with 12px of padding on every side, which is why 24
                // is added to both sizes; a text width of 130.4 gives ceil 131 + 24 = 155 pixels.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = 96f
                    color = AndroidColor.WHITE
                }
                val metrics = paint.fontMetrics
                val width = ceil(paint.measureText(emoji)).toInt() + 24
                val height = ceil(metrics.descent - metrics.ascent).toInt() + 24
                val source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // Ascent is negative, so a baseline of 12 - ascent puts the top of the font's text
                // box 12px below the bitmap's top edge.
                Canvas(source).drawText(emoji, 12f, 12f - metrics.ascent, paint)

                // Crop the rendered glyph to its visible pixels.
                val pixels = IntArray(width * height)
                source.getPixels(pixels, 0, width, 0, 0, width, height)
                var minX = width
                var minY = height
                var maxX = -1
                var maxY = -1
                // The bounding box grows only over pixels with alpha above 8, which leaves faint
                // antialiased fringes outside the crop.
                pixels.forEachIndexed { index, pixel ->
                    if (AndroidColor.alpha(pixel) > 8) {
                        val x = index % width
                        val y = index / width
                        minX = min(minX, x)
                        maxX = max(maxX, x)
                        minY = min(minY, y)
                        maxY = max(maxY, y)
                    }
                }
                // The bounds never moved from their starting values, so no pixel passed the test;
                // the source is recycled and the result is null.
                if (maxX < minX || maxY < minY) {
                    source.recycle()
                    return@runCatching null
                }

                val cropped = Bitmap.createBitmap(
                    source,
                    minX,
                    minY,
                    maxX - minX + 1,
                    maxY - minY + 1,
                )
                // The source is recycled only when the crop is a separate bitmap, so a returned
                // source is never freed.
                if (cropped != source) source.recycle()
                SystemFlagCache.values[code] = cropped
                cropped.asImageBitmap()
            }.getOrNull()
        }
    }

    Canvas(modifier) {
        val image = state.value ?: return@Canvas
        // Uses the smaller of two factors to keep the aspect ratio inside 82% of the width and 55%
        // of the height. For a 100x100 canvas and a 120x80 image, 82/120 ≈ 0.683 wins over 55/80 ≈
        // 0.688, giving 82x55.
        val scale = min(size.width * 0.82f / image.width, size.height * 0.55f / image.height)
        // With fillBounds the image is stretched over the whole canvas, ignoring its aspect ratio;
        // coerceAtLeast(1) keeps both sizes positive.
        val destinationSize = if (fillBounds) {
            IntSize(
                width = size.width.roundToInt().coerceAtLeast(1),
                height = size.height.roundToInt().coerceAtLeast(1),
            )
        } else {
            IntSize(
                width = (image.width * scale).roundToInt().coerceAtLeast(1),
                height = (image.height * scale).roundToInt().coerceAtLeast(1),
            )
        }
        // Splits the leftover space evenly, which centres the image on both axes.
        val topLeft = IntOffset(
            x = ((size.width - destinationSize.width) / 2f).roundToInt(),
            y = ((size.height - destinationSize.height) / 2f).roundToInt(),
        )
        drawImage(
            image = image,
            dstOffset = topLeft,
            dstSize = destinationSize,
        )
    }
}
