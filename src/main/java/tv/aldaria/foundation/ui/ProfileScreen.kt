/*
 * Builds the profile screen as a scrollable column: a row with a back button and two tab buttons,
 * then viewer controls, then either the license content or the trophy list. A local flag picks
 * which of those two is shown. Trophies are loaded from LocalProfile and loaded again whenever its
 * revision flow emits a new value. Tapping a trophy tile expands it to show more text, and tapping
 * it again collapses it.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

@Composable
fun A4ProfileScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Holds the title of the one expanded tile, or null when none is expanded, so at most one
    // title is open at a time; trophies that share a title expand and collapse together.
    var expandedTrophy by remember { mutableStateOf<String?>(null) }
    var showTrophies by remember { mutableStateOf(false) }
    val trophyRevision by LocalProfile.revision.collectAsState()
    // Keying remember on the revision keeps the list cached across recompositions and reloads it
    // only when the revision changes.
    val trophies = remember(trophyRevision) { LocalProfile.trophies(context) }
    Column(
        Modifier
            .fillMaxSize()
            .nightBackdrop()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            TvActionButton("Назад", onClick = onBack)
            // The two tab buttons set the same flag and use it for their selected state, so
            // exactly one of them shows as selected.
            TvActionButton("Мой доступ", onClick = { showTrophies = false }, selected = !showTrophies)
            TvActionButton("Мои достижения", onClick = { showTrophies = true }, selected = showTrophies)
        }
        ViewerControls()
        // When the flag is false, the else branch at the end of this block shows LicenseContent
        // instead of the trophies.
        if (showTrophies) {
            Text("Коллекция АРТУРЫ4", color = Color.White, fontSize = 26.sp)
            Text("Личные достижения · сохраняются на этой приставке", color = tvMuted, fontSize = 16.sp)
            trophies.forEach { trophy ->
                TvTile(
                    Modifier.fillMaxWidth(),
                    onClick = { expandedTrophy = if (expandedTrophy == trophy.title) null else trophy.title },
                    accent = Color(0xFFE2C98A),
                ) {
                    Text(
                        "${if (trophy.complete) "★ " else "☆ "}${trophy.title} · ${trophy.rank}",
                        color = if (trophy.complete) Color(0xFFE2C98A) else Color.White,
                        fontSize = 20.sp,
                    )
                    // The shown value is capped at the goal, so a value of 12 with a goal of 10
                    // reads "10 / 10".
                    Text("${trophy.detail} · ${trophy.value.coerceAtMost(trophy.goal)} / ${trophy.goal}", color = tvMuted, fontSize = 15.sp)
                    if (expandedTrophy == trophy.title) {
                        Text(
                            if (trophy.complete) "Награда получена. Она останется в вашей коллекции после обновлений." else "Прогресс учитывается после выхода из просмотра. Паузы и подключение не засчитываются. Это личная награда, без публикации истории каналов.",
                            color = tvMuted,
                            fontSize = 14.sp,
                        )
                    }
                    // The earned time is read again on each recomposition for each tile; the date
                    // line appears only when this value is above zero.
                    val earnedAt = LocalProfile.earnedAt(context, trophy)
                    if (earnedAt > 0L) {
                        Text(
                            "Получено ${SimpleDateFormat("dd.MM.yyyy", a4UiLocale()).format(Date(earnedAt))}",
                            color = tvMuted,
                            fontSize = 12.sp,
                        )
                    }
                    LinearProgressIndicator(
                        progress = { (trophy.value.toFloat() / trophy.goal).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                }
            }
        } else LicenseContent()
    }
}
