/*
 * Refills a profile's night recommendation shelf in a background coroutine, at most once an hour
 * per profile. The default browse result is filtered and written to the shelf. The fill time is
 * stored only after a non-empty write, so an empty or failed run does not start the hour.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Фоном наполняет полку ночных рекомендаций для профиля; детский профиль пропускается. */
object NightShelfWorker {
    /**
     * The SupervisorJob keeps one profile's failed job from cancelling the jobs of other profiles.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val jobs = mutableMapOf<ViewerKind, Job>()

    fun start(context: Context, profile: ViewerKind) {
        if (profile == ViewerKind.CHILD) return
        val current = jobs[profile]
        // A running job for this profile is not duplicated, while a finished one is replaced.
        if (current?.isActive == true) return
        val app = context.applicationContext
        jobs[profile] = scope.launch {
            val tracker = app.getSharedPreferences("a4_night_home_json_118", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val last = tracker.getLong(profile.name, 0L)
            // Полка обновляется не чаще раза в час.
            if (now - last in 0..3_600_000L) return@launch
            try {
                val items = NightMediaRepository.browse(app, NightQuery()).movies
                    .filterNot {
                        aiIsAdult("${it.title} ${it.genres}") ||
                            aiTopic("${it.genres} ${it.description}") in AiProfiles.banned(app, profile)
                    }
                    .take(24)
                    .map { item ->
                        recommendationTarget(sourceCatalogueCard(item), RecommendationBackend.NIGHT)
                    }
                if (items.isNotEmpty()) {
                    CinemaShelf.write(app, profile, items)
                    CinemaState.changed()
                    tracker.edit().putLong(profile.name, now).apply()
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not logged by the generic handler below.
                throw e
            } catch (e: Exception) {
                AppDiagnostics.event("Ночь · рекомендации · ${e.javaClass.simpleName}")
            }
        }
    }
}
