package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.MutableStateFlow

// Цвет полоски прогресса программы передач: следовать за выделением плитки (по умолчанию)
// либо один из собственных вариантов — жёлтый, бирюзовый, зелёный, синий… — независимо
// от выделения интерфейса.
internal object EpgProgressAppearance {
    private var prefs: SharedPreferences? = null
    private val value = MutableStateFlow(EpgProgressStyle.FOLLOW)

    /**
     * Synchronized so that two first calls cannot both load the preferences and overwrite a style
     * set in between.
     */
    @Synchronized
    fun state(c: Context): MutableStateFlow<EpgProgressStyle> {
        if (prefs == null) {
            val store = c.applicationContext.getSharedPreferences("a4_epg_progress", Context.MODE_PRIVATE)
            prefs = store
            // A missing or unknown stored name makes valueOf throw, so the style falls back to
            // FOLLOW.
            value.value =
                runCatching { EpgProgressStyle.valueOf(store.getString("style", "FOLLOW") ?: "") }
                    .getOrDefault(EpgProgressStyle.FOLLOW)
        }
        return value
    }

    fun set(c: Context, style: EpgProgressStyle) {
        // Loads the preferences first, so a later first load cannot overwrite this style and prefs
        // is non-null.
        state(c)
        value.value = style
        prefs!!.edit().putString("style", style.name).apply()
    }
}

// Готовый к применению цвет полоски: собственный либо, у «как выделение», — цвет рамки
// выделенной плитки.
@Composable
internal fun epgProgressColor(): Color {
    val context = LocalContext.current
    val style = EpgProgressAppearance.state(context).collectAsState().value
    val tile = TileFocusAppearance.state(context).collectAsState().value
    // Only FOLLOW has a null color, so it takes the focused tile's edge color.
    return style.color ?: tile.edge
}
