/*
 * Encodes the string in addressText as a 320×320 black-on-white QR bitmap and returns null if any
 * step throws.
 */
package tv.aldaria.foundation.ui

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.runtime.MutableState
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

internal class QrCodeBitmapTask(
    val addressText: MutableState<String?>
) {
    fun run(): Bitmap? {
        return runCatching {
            val size = 320
            val matrix = QRCodeWriter().encode(
                addressText.value,
                BarcodeFormat.QR_CODE,
                size,
                size
            )
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val pixels = IntArray(size * size)
            for (y in 0 until size) {
                for (x in 0 until size) {
                    // The matrix is read as [x, y] but pixels are stored row by row. For example,
                    // x=5 and y=2 land at index 2·320+5 = 645.
                    pixels[y * size + x] = if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE
                }
            }
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
            bitmap
        }.getOrNull()
    }
}
