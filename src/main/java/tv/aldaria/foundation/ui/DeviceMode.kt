/*
 * Stores the user's device layout choice and draws the screens for making it. DeviceMode loads the
 * saved choice from SharedPreferences into one shared StateFlow on first access, and set writes
 * both the prefs and the flow, so every composable collecting it recomposes. DeviceSetupGate shows
 * DeviceChoiceScreen while the value is null and the app content once it exists. A tile click
 * calls DeviceMode.set, which is what flips the gate. DeviceChoiceDialog reuses the same screen
 * later to change the choice.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import kotlinx.coroutines.flow.MutableStateFlow

object DeviceMode {
    /**
     * chosen stays null until loaded, or when nothing valid is stored; a non-null prefs marks that
     * loading has happened.
     */
    private val chosen = MutableStateFlow<DeviceKind?>(null); private var prefs: SharedPreferences? = null
    /**
     * Synchronized so concurrent first calls open prefs and seed chosen only once; later calls
     * return the same flow without reading storage. applicationContext keeps the singleton from
     * holding on to an Activity.
     */
    @Synchronized fun state(c: Context): MutableStateFlow<DeviceKind?> {
        if (prefs == null) { prefs = c.applicationContext.getSharedPreferences("a4_device_mode", Context.MODE_PRIVATE); chosen.value = storedDeviceKind(prefs!!.getString("selected", null)) }
        return chosen
    }
    fun selected(c: Context): DeviceKind? = state(c).value
    /**
     * state(c) runs first for its side effect, because on a very first call prefs is still null
     * and prefs!! would throw. apply() writes in the background, while the flow updates at once.
     */
    fun set(c: Context, kind: DeviceKind) { state(c); prefs!!.edit().putString("selected", kind.name).apply(); chosen.value = kind }
}

fun touchKind(kind: DeviceKind): Boolean =
    kind == DeviceKind.PHONE || kind == DeviceKind.TABLET

/**
 * Maps a stored enum name back to a kind; null or a string matching no entry name gives null,
 * which sends the user to the choice screen.
 */
fun storedDeviceKind(value: String?): DeviceKind? =
    DeviceKind.entries.firstOrNull { it.name == value }

@Composable
fun deviceKind(): DeviceKind {
    val context = LocalContext.current
    return DeviceMode.state(context).collectAsState().value ?: DeviceKind.TV
}

/**
 * Пускает дальше только после явного выбора режима. Телефон и планшет рисуются
 * edge-to-edge, а TV и ещё не выбранный режим — с системными отступами.
 */
@Composable
fun DeviceSetupGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val value by DeviceMode.state(context).collectAsState()

    // Keyed on value, so the window mode is applied again each time the choice changes; a context
    // that is not a ComponentActivity skips it.
    LaunchedEffect(value) {
        val activity = context as? ComponentActivity
        if (activity != null) {
            if (value != null && value != DeviceKind.TV) {
                activity.enableEdgeToEdge()
            } else {
                // Restores fitting to system windows for TV and the unset state, undoing an
                // earlier enableEdgeToEdge when the user switches back.
                WindowCompat.setDecorFitsSystemWindows(activity.window, true)
            }
        }
    }
    // key(value) throws away the content's remembered state when the kind changes, so state built
    // for the old layout does not carry over.
    if (value == null) DeviceChoiceScreen() else key(value) { content() }
}

@Composable
fun DeviceChoiceScreen(onSelected: () -> Unit = {}) {
    val context = LocalContext.current
    // safeDrawing padding keeps the choices clear of the system bars even when the window is
    // edge-to-edge.
    BoxWithConstraints(
        Modifier.fillMaxSize().nightBackdrop().windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        // Below 600dp the tiles stack full width with smaller text; wider screens put all tiles in
        // one row capped at 1100dp and split equally by weight.
        val phone = maxWidth < 600.dp
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(if (phone) 20.dp else 40.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandLogo(size = if (phone) 24 else 32)
            Text(
                "На каком устройстве вы смотрите?",
                color = Color.White,
                fontSize = (if (phone) 24 else 30).sp,
            )
            Text(
                "Выберите оформление. Сменить его можно в настройках.",
                color = tvMuted,
                fontSize = 15.sp,
            )

            if (phone) {
                DeviceKind.entries.forEach { kind ->
                    DeviceTile(kind, phone, Modifier.fillMaxWidth(), context, onSelected)
                }
            } else {
                Row(
                    Modifier
                        .widthIn(max = 1100.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    DeviceKind.entries.forEach { kind ->
                        DeviceTile(kind, phone, Modifier.weight(1f), context, onSelected)
                    }
                }
            }
        }
    }
}

/**
 * Each tile saves its kind through DeviceMode.set before calling onSelected. In the gate the save
 * alone swaps in the content, while in the dialog onSelected closes it.
 */
@Composable
private fun DeviceTile(
    kind: DeviceKind,
    phone: Boolean,
    modifier: Modifier,
    context: Context,
    onSelected: () -> Unit,
) {
    TvTile(
        onClick = {
            DeviceMode.set(context, kind)
            onSelected()
        },
        modifier = modifier.height(if (phone) 154.dp else 220.dp),
        cornerRadius = 16.dp,
        accent = kind.color,
        bordered = true,
        contentPadding = 16.dp,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DeviceDrawing(kind, Modifier.size(if (phone) 54.dp else 66.dp))
            Text(kind.title, color = Color.White, fontSize = 21.sp, maxLines = 2)
        }
        // Takes the leftover space in the fixed-height tile, pushing the texts after it away from
        // the header row.
        Spacer(Modifier.weight(1f))
        Text(kind.note, color = Color(0xFFD2D9E3), fontSize = 14.sp, maxLines = 2)
        Text("Выбрать  ›", color = kind.color, fontSize = 15.sp)
    }
}

/**
 * Outlines a device glyph scaled to the canvas: the phone gets wide side padding, so it reads as a
 * narrow portrait screen, and the TV gets deeper vertical padding plus a stand.
 */
@Composable
private fun DeviceDrawing(kind: DeviceKind, modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val padX = when (kind) {
            DeviceKind.PHONE -> w * 0.26f
            else -> w * 0.10f
        }
        val padY = when (kind) {
            DeviceKind.TV -> h * 0.18f
            else -> h * 0.08f
        }
        // On a 100px TV canvas padY is 18 and 12 more is taken off, giving a screen from y 18 to
        // 70 and leaving room for the stand drawn from y 76 to 90.
        val screenHeight = h - padY * 2f - if (kind == DeviceKind.TV) h * 0.12f else 0f
        drawRoundRect(
            color = kind.color,
            topLeft = Offset(padX, padY),
            size = Size(w - padX * 2f, screenHeight),
            cornerRadius = CornerRadius(w * 0.08f),
            style = Stroke(width = 3.dp.toPx()),
        )
        if (kind == DeviceKind.TV) {
            val baseTop = h * 0.76f
            val baseBottom = h * 0.90f
            drawLine(kind.color, Offset(w * 0.5f, baseTop), Offset(w * 0.5f, baseBottom), 3.dp.toPx())
            drawLine(kind.color, Offset(w * 0.30f, baseBottom), Offset(w * 0.70f, baseBottom), 3.dp.toPx())
        } else {
            // Home-button dot at 83% of the height, inside the phone and tablet outline, which
            // ends at 92%.
            drawCircle(kind.color, radius = 2.dp.toPx(), center = Offset(w * 0.5f, h * 0.83f))
        }
    }
}

/**
 * Lets the user change the mode later in a near full-screen dialog. Platform default width is off
 * so the 96% width applies, and both Back and picking a tile dismiss it.
 */
@Composable
fun DeviceChoiceDialog(onDismiss: () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.94f)
                .background(tvBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TvActionButton("Назад", onClick = onDismiss, modifier = Modifier.padding(12.dp))
            // weight(1f) gives the choice screen only the height left below the Back button.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                DeviceChoiceScreen(onSelected = onDismiss)
            }
        }
    }
}
