/*
 * Suspending contract for movie recommendation and search for a ViewerKind profile.
 */
package tv.aldaria.foundation.ui

internal interface CinemaAiProvider {
    suspend fun recommend(profile: ViewerKind): List<AiMovie>
    suspend fun search(query: String, profile: ViewerKind): List<AiMovie>
}
