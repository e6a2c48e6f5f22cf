/*
 * Shows a TV recommendation shelf for the active profile. An hourly effect loads rows from
 * TvShelfCache into `rows`. A second effect attaches a live program from EpgHub into
 * `displayRows`. A remembered filter then picks what is drawn. Both effects write their result
 * only while the active profile still equals `kind`, so a profile switch mid-load does not show
 * another viewer's rows.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun PersonalTvShelf(
    onOpen: (AiResult) -> Unit,
) {
    val context = LocalContext.current
    val profileRevision by AiProfiles.revision.collectAsState()
    val libraryRevision by LibraryRevision.value.collectAsState()
    // `kind` is only recomputed when the profile revision changes.
    val kind = remember(profileRevision) { AiProfiles.active(context) }
    // Seeds the shelf from cached rows so saved picks show before the first load finishes; state
    // resets per `kind`.
    val rows = remember(kind) { mutableStateOf(TvShelfCache.rows[kind]?.second.orEmpty()) }
    val status = remember(kind) {
        mutableStateOf("Подбираю передачи из привычных и избранных каналов…")
    }
    // Keyed into the loading effect, so each tap cancels and restarts the loop.
    val manualRefresh = remember { mutableIntStateOf(0) }

    // Reloads the shelf every hour; a manual refresh restarts the loop with a forced reload.
    LaunchedEffect(kind, manualRefresh.intValue) {
        while (true) {
            try {
                val result = withContext(Dispatchers.IO) {
                    // Once tapped, the counter stays above zero, so every later hourly reload is
                    // forced too.
                    TvShelfCache.get(context, kind, force = manualRefresh.intValue > 0)
                }
                if (AiProfiles.active(context) == kind) {
                    rows.value = result
                }
                status.value = if (result.isEmpty()) {
                    "Добавьте каналы в избранное или начните смотреть ТВ — подборка появится здесь."
                } else ""
            } catch (e: CancellationException) {
                // Rethrown so cancellation from a restart or leaving composition is not logged as
                // a failure.
                throw e
            } catch (e: Exception) {
                // `rows` is left untouched, keeping the previous recommendations visible.
                status.value = "Не удалось обновить подборку. Сохранённые рекомендации остаются на экране."
                AppDiagnostics.record("Подборка IPTV", e)
            }
            // 60 × 60 × 1000 = 3,600,000 ms, one hour.
            delay(60 * 60 * 1000L)
        }
    }

    val epgRevision by EpgHub.revision.collectAsState()
    val displayRows = remember(kind) { mutableStateOf<List<AiResult>>(emptyList()) }
    LaunchedEffect(rows.value, epgRevision) {
        try {
            val refreshed = withContext(Dispatchers.IO) {
                // At most 24 rows get an EPG lookup, so at most 24 can be displayed.
                rows.value.take(24).map { result ->
                    val epg = EpgHub.tileView(context, result.entry)
                    // Keeps the stored program while it has not ended, else EPG's current, then
                    // next, which may be null.
                    val current = result.program?.takeIf { it.endTime > System.currentTimeMillis() }
                        ?: epg.current ?: epg.next
                    result.copy(program = current)
                }
            }
            if (AiProfiles.active(context) == kind) displayRows.value = refreshed
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Falls back to undecorated rows only when nothing is displayed yet.
            if (displayRows.value.isEmpty()) displayRows.value = rows.value
            AppDiagnostics.record("EPG рекомендаций", e)
        }
    }

    val library = remember { ChannelLibrary(context) }
    // Only channels allowed for this viewer, not locked, and favorited, watched or scored.
    val safeRows = remember(profileRevision, libraryRevision, displayRows.value) {
        displayRows.value.filter { result ->
            AiProfiles.allowed(context, result.entry, kind) &&
                !library.locked(result.entry) &&
                (library.favorite(result.entry) || library.globalFavorite(result.entry) ||
                    LocalProfile.watchedWeight(context, result.entry) > 0L ||
                    AiProfiles.itemScore(context, "tv", result.entry.lockKey) > 0.0)
        }
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        AiTvSectionHeader(
            section = "Сейчас и скоро по вашему ТВ",
            onRefresh = { manualRefresh.intValue++ },
        )
        // A blank status after a successful non-empty load falls back to the default message.
        if (safeRows.isEmpty()) {
            Text(
                text = status.value.ifBlank { "Сейчас нет подходящих передач из привычных и избранных каналов." },
                color = tvMuted,
                fontSize = 12.sp,
            )
        } else TvRecommendationRow(rows = safeRows, onOpen = onOpen)
    }
}
