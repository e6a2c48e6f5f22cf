/*
 * Encodes the current address as a 256 by 256 QR matrix and copies it into a black-and-white ARGB
 * bitmap. Returns null if encoding or bitmap creation throws.
 */
package tv.aldaria.foundation.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.MutableState
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

internal fun createQrBitmap(address: MutableState<String>): Bitmap? = runCatching {
    val matrix = QRCodeWriter().encode(address.value, BarcodeFormat.QR_CODE, 256, 256)
    // Row-major fill: index 300 maps to x=44, y=1, which matches setPixels with stride 256.
    val pixels = IntArray(256 * 256) { index ->
        if (matrix[index % 256, index / 256]) Color.BLACK else Color.WHITE
    }
    Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, 256, 0, 0, 256, 256) }
}.getOrNull()
