/*
 * Formats a remaining-seconds count as a short day/hour/minute label and draws a scrollable access
 * screen. The screen reads SiteAccess.state as Compose state, so it redraws whenever that state
 * changes, and it shows the signing certificate with a copy button only when that string is
 * non-empty. A local flag swaps the whole screen for UpdatesScreen until that screen's callback
 * clears the flag. Both the system back press and the close button call onExit.
 */
package tv.aldaria.foundation.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Negative input is clamped to zero. Leftover seconds under a minute are dropped, and zero parts
 * are skipped: 90061 gives one day, one hour and one minute, while 3605 gives only the hour part.
 */
internal fun accessRemaining(seconds: Long): String {
    val normalized = seconds.coerceAtLeast(0L)
    val days = normalized / 86_400L
    val hours = (normalized % 86_400L) / 3_600L
    val minutes = (normalized % 3_600L) / 60L
    return when {
        // These two branches must come before the join, since for inputs under a minute every part
        // is zero and the join would return an empty string.
        normalized <= 0L -> "Срок закончился"
        normalized < 60L -> "Менее минуты"
        else -> listOfNotNull(
            days.takeIf { it > 0L }?.let { "$it дн." },
            hours.takeIf { it > 0L }?.let { "$it ч." },
            minutes.takeIf { it > 0L }?.let { "$it мин." },
        ).joinToString(" ")
    }
}

@Composable
internal fun SiteAccessGate(onExit: () -> Unit, onYula: () -> Unit = {}) {
    var showUpdates by remember { mutableStateOf(false) }
    // The early return means none of the gate's content, including its BackHandler, is composed
    // while the updates screen is showing.
    if (showUpdates) {
        UpdatesScreen { showUpdates = false }
        return
    }
    val context = LocalContext.current
    val state by SiteAccess.state.collectAsState()
    BackHandler(onBack = onExit)
    Column(
        modifier = Modifier.fillMaxSize().nightBackdrop().padding(if (touchUi()) 12.dp else 24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("ТЕЛЕЭКРАН · Доступ", color = Color.White, fontSize = 24.sp)
        Text(
            "После первых бесплатных суток приложение работает по индивидуальной лицензии.",
            color = tvMuted,
            fontSize = 14.sp,
        )
        GraphiteActionButton("Юла! · Бесплатный пульт для ТВ", TvSymbol.AUDIO, onClick = onYula)
        Text("Лицензия телефона для управления вашим ТВ не требуется.", color = tvMuted, fontSize = 13.sp)
        LicenseContent()
        GraphiteActionButton("Обновления", TvSymbol.INFO) { showUpdates = true }
        if (state.certificate.isNotEmpty()) {
            Text(
                "Версия 1.1.3 · SHA-256 подписи APK",
                color = tvMuted,
                fontSize = 12.sp,
            )
            Text(state.certificate, color = tvMuted, fontSize = 11.sp)
            // Keyed on state as well as context, so the remembered lambda is rebuilt when the
            // state changes and copies the current certificate rather than a stale one.
            val copyCertificate = remember(context, state) {
                {
                    val clipboard =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("SHA-256 сертификата APK", state.certificate)
                    )
                }
            }
            GraphiteActionButton("Скопировать SHA-256 APK", TvSymbol.KEY, onClick = copyCertificate)
        }
        // Keyed only on context because the link is constant.
        val openAuthor: () -> Unit = remember(context) {
            {
                // A missing browser must not crash the screen
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://author.example/channel"))
                    )
                }
            }
        }
        GraphiteActionButton("Связаться с автором", TvSymbol.LINK, onClick = openAuthor)
        GraphiteActionButton("Закрыть приложение", TvSymbol.BACK, onClick = onExit)
    }
}
