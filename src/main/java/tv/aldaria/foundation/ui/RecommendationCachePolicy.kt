/*
 * Cached recommendations stay fresh three days; stale ones refresh unless attempted under thirty
 * minutes ago.
 */
package tv.aldaria.foundation.ui

const val RecommendationLifetime = 3 * 24 * 60 * 60 * 1000L
const val RecommendationRetryDelay = 30 * 60 * 1000L

fun recommendationRefreshDue(hasCards: Boolean, at: Long, attempt: Long, now: Long): Boolean {
    if (recommendationFresh(hasCards, at, now)) return false
    // An attempt time in the future also counts as due.
    return attempt <= 0 || now - attempt !in 0 until RecommendationRetryDelay
}

fun recommendationFresh(hasCards: Boolean, at: Long, now: Long): Boolean =
    hasCards && at > 0 && now - at in 0 until RecommendationLifetime
