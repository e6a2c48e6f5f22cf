/*
 * Keeps a size-capped diagnostic log in app storage and mirrors its text in journal. start loads
 * the existing log and then records the launch, recent process exits, uncaught errors and
 * main-thread stalls. event and record queue entries on one daemon writer thread, and append does
 * the actual read, trim and rewrite. foreground switches the watchdog's checks on or off and
 * resets the heartbeat.
 */
package tv.aldaria.foundation.ui

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

/** Локальный журнал диагностики приложения. */
object AppDiagnostics {
    /**
     * Shows the placeholder until start's writer task loads the file, then the whole trimmed log
     * text after each append.
     */
    val journal = MutableStateFlow("Журнал загружается…")
    private var log: File? = null
    @Volatile private var started = false
    @Volatile private var foreground = false
    /**
     * Time of the last main-thread heartbeat, against which the watchdog measures stalls.
     */
    private val acknowledgement = AtomicLong(SystemClock.elapsedRealtime())
    /**
     * One thread runs queued entries in submission order, and as a daemon it does not keep the
     * process alive.
     */
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "a4-diagnostics").apply { isDaemon = true }
    }

    fun foreground(value: Boolean) {
        foreground = value
        // Resetting the stamp means time spent in the background is not counted as lateness when
        // the app returns.
        acknowledgement.set(SystemClock.elapsedRealtime())
    }

    @Synchronized fun start(context: Context) {
        // Under @Synchronized, only the first call installs the handler, heartbeat and watchdog,
        // and later calls do nothing.
        if (started) return
        started = true
        val app = context.applicationContext
        log = File(app.filesDir, "a4-diagnostics.txt")
        writer.execute {
            // Loads the existing log first so journal shows earlier entries, and a read failure
            // leaves it empty instead of stopping the task.
            journal.value = runCatching { log?.takeIf { it.isFile }?.readText().orEmpty() }.getOrDefault("")
            append("Запуск приложения 1.1.3")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) runCatching {
                val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Asks for at most three recent exit records, which exist only from API 30.
                val exits = manager.getHistoricalProcessExitReasons(app.packageName, 0, 3)
                exits.forEach { info ->
                    append(
                        "Предыдущее завершение: reason=${info.reason}, importance=${info.importance}, " +
                        "time=${Date(info.timestamp)}, description=${info.description.orEmpty()}",
                    )
                    if (info.reason == ApplicationExitInfo.REASON_ANR) {
                        // Only ANR exits have their trace stream copied, cut to 64 KiB by
                        // readLimitedTrace.
                        info.traceInputStream?.use { input ->
                            append("Системный ANR:\n" + String(input.readLimitedTrace(), Charsets.UTF_8))
                        }
                    }
                }
            }.onFailure { append("Системный журнал недоступен: ${it.javaClass.simpleName}") }
        }

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Appends on the failing thread itself rather than through the executor, then hands the
        // error on to the previous handler so its handling still runs.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { append("Необработанная ошибка, поток ${thread.name}:\n${error.stackTraceToString().take(24_000)}") }
            previous?.uncaughtException(thread, error)
        }

        val handler = Handler(Looper.getMainLooper())
        // Once a second the main thread stamps acknowledgement, so a blocked main thread lets the
        // stamp age.
        handler.post(object : Runnable {
            override fun run() {
                acknowledgement.set(SystemClock.elapsedRealtime()); handler.postDelayed(this, 1_000)
            }
        })
        val watchdog = Thread({
            var reported = 0L
            while (true) {
                try { Thread.sleep(1_000) } catch (_: InterruptedException) { return@Thread }
                val now = SystemClock.elapsedRealtime()
                if (!foreground) continue  // Проверяем только на переднем плане.
                val late = now - acknowledgement.get()
                // For example, a last stamp of 10_000 and now of 13_500 give late 3_500, so a
                // report is made, and no other comes until 30 s have passed.
                if (late > 3_000 && now - reported > 30_000) {
                    reported = now
                    val trace = Looper.getMainLooper().thread.stackTrace.joinToString("\n")
                    event("Главный поток не отвечает ${now - acknowledgement.get()} мс:\n$trace")
                }
            }
        }, "a4-ui-watchdog").apply { isDaemon = true; start() }
    }

    fun event(message: String) {
        writer.execute { append(message) }
    }

    fun record(operation: String, error: Throwable) {
        event("$operation:\n${error.stackTraceToString().take(24_000)}")
    }

    /**
     * Synchronized because the uncaught-error handler calls it outside the writer thread.
     */
    @Synchronized private fun append(message: String) {
        val log = log ?: return
        runCatching {
            // Keeps the newest 192K chars of the file, adds the entry, then caps the text at 256K
            // chars, and any IO failure is dropped silently.
            val previous = if (log.isFile) log.readText().takeLast(192 * 1_024) else ""
            val updated = (previous + "\n${Date()} · $message\n").takeLast(256 * 1_024)
            log.writeText(updated)
            journal.value = updated
        }
    }

    private fun InputStream.readLimitedTrace(): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4_096)
        while (output.size() < 64 * 1_024) {
            // No request exceeds the room left under 64 KiB, so output stops exactly at the cap.
            val read = read(buffer, 0, minOf(buffer.size, 64 * 1_024 - output.size()))
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
