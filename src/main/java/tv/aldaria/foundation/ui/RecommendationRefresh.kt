/*
 * Lets each profile run at most one recommendation refresh at a time, and only when it is due or
 * forced. The acquire method checks an in-memory set of running profiles and times stored in
 * preferences, records a new attempt, then marks the profile running. Callers must call release
 * afterwards, or later acquires for that profile return false.
 */
package tv.aldaria.foundation.ui

import android.content.Context

/**
 * One recommendation task per profile.
 */
internal object RecommendationRefresh {
    private val running = mutableSetOf<String>()

    @Synchronized
    fun acquire(c: Context, profile: ViewerKind, force: Boolean = false): Boolean {
        val id = profile.name
        if (id in running) return false
        val p = c.getSharedPreferences("a4_shelf", Context.MODE_PRIVATE)
        val hasLampa = CinemaShelf.read(c, profile).any {
            recommendationBackend(it) == RecommendationBackend.LAMPA
        }
        val completed = p.getLong(id + ":lampa:at", 0L)
        val protocol = p.getLong(id + ":lampa:protocol", 0L)
        // The stored attempt time counts only when the protocol marker matches the value written
        // below; otherwise it is treated as 0.
        val attemptAt = if (protocol == 110L) p.getLong(id + ":lampa:attempt", 0L) else 0L
        if (!force && !recommendationRefreshDue(hasLampa, completed, attemptAt, System.currentTimeMillis())) return false
        // Records this attempt before returning, so later due checks see it even after release.
        p.edit()
            .putLong(id + ":lampa:protocol", 110L)
            .putLong(id + ":lampa:attempt", System.currentTimeMillis())
            .apply()
        running += id
        return true
    }

    @Synchronized
    fun release(profile: ViewerKind) {
        running.remove(profile.name)
    }
}
