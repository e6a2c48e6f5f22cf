/*
 * Checks for updates in a loop that runs only while the app is in the foreground. foreground
 * starts one loop if none is live, and background cancels it. nextCheck outlives cancellation, so
 * coming back before the due time waits out the rest. It starts at 0, so the first call checks at
 * once.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Пока программа открыта, сама проверяет обновление раз в шесть часов. */
object AppUpdateMonitor {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var nextCheck = 0L
    val release = MutableStateFlow<AppRelease?>(null)

    fun record(value: AppRelease?) {
        // Keeps only releases with code above 142, and code 142 or lower sets release to null.
        release.value = value?.takeIf { it.code > 142L }
    }

    @Synchronized fun foreground(context: Context) {
        // A live loop is reused, so repeated calls never start a second one.
        if (job?.isActive == true) return
        val app = context.applicationContext
        job = scope.launch {
            while (isActive) {
                val wait = nextCheck - SystemClock.elapsedRealtime()
                if (wait > 0) { delay(wait); continue }
                try {
                    val found = AppUpdates.check(app)
                    // Ends here if background cancelled during the check, so a late result is not
                    // recorded.
                    ensureActive()
                    record(found)
                    // A successful check schedules the next one six hours later.
                    nextCheck = SystemClock.elapsedRealtime() + 6 * 60 * 60 * 1000
                } catch (error: CancellationException) { throw error
                } catch (_: Exception) {
                    // При ошибке повторяем через полчаса.
                    nextCheck = SystemClock.elapsedRealtime() + 30 * 60 * 1000
                }
            }
        }
    }

    @Synchronized fun background() { job?.cancel(); job = null }
}
