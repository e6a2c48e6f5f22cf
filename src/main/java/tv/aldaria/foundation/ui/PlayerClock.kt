/*
 * Shows the current time as HH:mm in a rounded pill pinned to one corner of the screen, or shows
 * nothing when the stored position is OFF. The corner comes from the flow returned by
 * PlayerClockSettings.state, so a position change recomposes the clock and moves the pill. A
 * coroutine keyed on the position rewrites the time text, then sleeps until the next whole minute.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The player clock as a pill in the corner chosen in [PlayerClockSettings]; hidden when OFF. */
@Composable
fun PlayerClock() {
    // Collecting the shared flow recomposes this clock whenever set() or a preference write
    // changes the position.
    val position by PlayerClockSettings.state(LocalContext.current).collectAsState()
    if (position == ClockPosition.OFF) return
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Seeded with the current time so the first frame has text before the effect's loop runs.
    var now by remember { mutableStateOf(fmt.format(Date())) }
    LaunchedEffect(position) {
        while (true) {
            now = fmt.format(Date())
            // Sleeps until the next whole minute of epoch time. At 45,300 ms into a minute it
            // waits 14,700 ms, and the one-second floor keeps the wait from dropping below 1,000
            // ms.
            delay((60_000L - System.currentTimeMillis() % 60_000L).coerceAtLeast(1_000L))
        }
    }
    // The else branch covers TOP_RIGHT, which is the settings default.
    val align = when (position) {
        ClockPosition.TOP_LEFT -> Alignment.TopStart
        ClockPosition.BOTTOM_LEFT -> Alignment.BottomStart
        ClockPosition.BOTTOM_RIGHT -> Alignment.BottomEnd
        else -> Alignment.TopEnd
    }
    val shape = RoundedCornerShape(12.dp)
    // The 20 dp padding keeps the pill inset from the screen edges.
    Box(Modifier.fillMaxSize().padding(20.dp)) {
        Row(
            Modifier.align(align)
                .background(Color(0xB80A1522), shape)
                .border(1.dp, Color(0x557DCBEB), shape)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.width(3.dp).height(15.dp)
                    .background(Color(0xFF79D8FA), RoundedCornerShape(2.dp)),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                now,
                color = Color(0xFFF2F8FF),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
