/*
 * Keeps the last result list for each viewer kind with its fetch time, refetching through
 * AiCatalog when stale or forced.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object TvShelfCache {
  /**
   * Serializes get, so a caller waiting behind a refill reuses that fresh entry unless it forces.
   */
  val lock = Mutex()
  val rows = ConcurrentHashMap<ViewerKind, Pair<Long, List<AiResult>>>()
  val reminded = mutableSetOf<String>()

  // Cached rows stay valid for one hour unless a refresh is forced.
  suspend fun get(c: Context, kind: ViewerKind, force: Boolean): List<AiResult> = lock.withLock {
    val cached = rows[kind]
    // 60L * 60_000L is 3,600,000 ms, so an entry stored 59 minutes ago is returned.
    if (!force && cached != null && System.currentTimeMillis() - cached.first < 60L * 60_000L) {
      return@withLock cached.second
    }
    AiCatalog.personalTv(c).also { rows[kind] = System.currentTimeMillis() to it }
  }

}
