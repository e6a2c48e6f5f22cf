package tv.aldaria.foundation.ui

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap

/** Emoji flags already rendered and cropped by SystemFlag, by country code. */
internal object SystemFlagCache {
    val values = ConcurrentHashMap<String, Bitmap>()
}
