/*
 * Filters recommendation cards for display: it drops cards whose movie fails to parse, is not
 * allowed, is adult, or has a banned topic, then dedupes by id, keeps the first 12 and maps each
 * to a night target.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

@Composable
internal fun verifiedRecommendationCards(input: List<JSONObject>): List<JSONObject> {
    val context = LocalContext.current
    val revision = CinemaState.revision.collectAsState().value
    val kind = AiProfiles.active(context)
    // Revision is a key, so a new revision value re-runs the filter even when the input and
    // profile are unchanged.
    return remember(input, kind, revision) {
        input.filter { json ->
            val movie = json.optJSONObject("a4_movie")?.runCatching { movieFromJson(this) }?.getOrNull()
                ?: return@filter false
            CinemaStore(context).allowed(movie) &&
                    !json.optBoolean("adult") &&
                    aiTopic("${movie.genres} ${movie.description}") !in AiProfiles.banned(context, kind)
        }.distinctBy { it.optString("id") }.take(12)
            .map { recommendationTarget(it, RecommendationBackend.NIGHT) }
    }
}
