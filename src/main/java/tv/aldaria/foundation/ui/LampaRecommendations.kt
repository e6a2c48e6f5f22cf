/*
 * Merges history with Lampa candidates, drops duplicates, adult items, horror and profile-banned
 * topics, ranks by profile topic score plus rating, and returns at most 12 cards, or none for the
 * child profile.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

/** Рекомендации строятся из истории и кандидатов Lampa с учётом профиля зрителя. */
@Composable
fun lampaRecommendationCards(history: List<JSONObject>): List<JSONObject> {
    val context = LocalContext.current
    val profile = AiProfiles.active(context)
    val profileRevision by CinemaState.revision.collectAsState()
    // Joined keys make the cache follow the history's content, since JSONObject compares by
    // identity.
    val historyToken = history.joinToString { recommendationKey(it) }
    // The rating adds vote_average divided by 10, so 8.0 adds 0.8; a missing rating adds 0.
    return remember(profile, profileRevision, historyToken) {
        (history + LampaCinemaAccess.candidates(context, profile))
            .distinctBy(::recommendationKey)
            .filter { !it.optBoolean("adult") && LampaMemory.topic(it) != "horror" }
            .filter { LampaMemory.topic(it) !in AiProfiles.banned(context, profile) }
            .sortedByDescending { AiProfiles.score(context, LampaMemory.topic(it), profile) + it.optDouble("vote_average", 0.0) / 10.0 }
            .take(24)
    }.takeIf { profile != ViewerKind.CHILD }.orEmpty().take(12).map { recommendationTarget(it, RecommendationBackend.LAMPA) }
}
