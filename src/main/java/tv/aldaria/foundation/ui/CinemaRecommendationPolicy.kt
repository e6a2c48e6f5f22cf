/*
 * Decides which backend opens a recommended card and derives a key for it. It checks explicit
 * markers on the card JSON before falling back to heuristics.
 */
package tv.aldaria.foundation.ui

import org.json.JSONObject

internal fun recommendationBackend(card: JSONObject): RecommendationBackend =
    when (card.optString("a4_open_backend")) {
        "lampa" -> RecommendationBackend.LAMPA
        "night" -> RecommendationBackend.NIGHT
        else -> when {
            card.has("a4_movie") || card.optString("a4_backend") == "native" ||
                card.optString("a4_native_id").isNotBlank() ||
                card.optString("source") == "aldaria" ||
                card.optString("id").startsWith("kinobase:") -> RecommendationBackend.NIGHT
            else -> RecommendationBackend.LAMPA
        }
    }

internal fun recommendationKey(card: JSONObject): String {
    // Because && binds tighter than ||, a card is tv when media_type is tv, when it has
    // original_name, or when it has name but no title.
    val type = if (card.optString("media_type") == "tv" || card.has("original_name") ||
        !card.has("title") && card.has("name")
    ) "tv" else "movie"
    val backend = recommendationBackend(card).tag
    return "$backend:$type:${card.optString("source", "tmdb")}:${card.optString("id")}"
}

/**
 * Copies the card through its JSON text so the caller's object stays unchanged.
 */
internal fun recommendationTarget(
    card: JSONObject,
    backend: RecommendationBackend
): JSONObject = JSONObject(card.toString()).put("a4_open_backend", backend.tag)
