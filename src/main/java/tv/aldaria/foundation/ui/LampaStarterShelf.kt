/*
 * Shows a recommendations shelf for any profile except CHILD. It first asks RecommendationRefresh
 * for a slot and loads only while that slot is held. Loaded rows are filtered and mapped to LAMPA
 * targets, and a non-empty result is written to CinemaShelf. The slot is then released and
 * onResult gets the rows and reason.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.util.UUID
import org.json.JSONObject

@Composable
fun LampaStarterShelf(profile: ViewerKind, onResult: (List<JSONObject>, String) -> Unit = { _, _ -> }) {
    // Returning before any effect is set up means a child profile never acquires a slot and never
    // gets onResult.
    if (profile == ViewerKind.CHILD) return
    val context = LocalContext.current
    // Lets the loader callback call the newest onResult without restarting the effects.
    val latest by rememberUpdatedState(onResult)
    // The flag starts false and becomes true only if acquire succeeds, so the loader runs only
    // while a slot is held.
    var active by remember(profile) { mutableStateOf(false) }
    LaunchedEffect(profile) { active = RecommendationRefresh.acquire(context, profile) }
    DisposableEffect(profile) {
        // Releases on leaving only while still active, so a load that already released is not
        // released twice.
        onDispose { if (active) RecommendationRefresh.release(profile) }
    }
    // Built once per profile, so the random id stays the same across recompositions.
    val body = remember(profile) {
        JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "RECOMMEND")
            .put("method", AiCinemaRecommendations.url(context, AiIntent(AiCommand.RECOMMEND)))
            .put("query", "").put("page", 1).put("excludeHorror", true).toString()
    }
    if (active) AiCinemaLoader(body) { _, rows, reason ->
        val safe = rows.filter { row -> !row.optBoolean("adult") && LampaMemory.topic(row) != "horror" && LampaMemory.topic(row) !in AiProfiles.banned(context, profile) }
            .map { recommendationTarget(it, RecommendationBackend.LAMPA) }
        // An empty result leaves the stored shelf untouched but still releases and reports.
        if (safe.isNotEmpty()) {
            CinemaShelf.write(context, profile, safe)
            CinemaState.changed()
        }
        RecommendationRefresh.release(profile); active = false
        latest(safe, reason.orEmpty())
    }
}
