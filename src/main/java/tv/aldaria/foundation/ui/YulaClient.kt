package tv.aldaria.foundation.ui

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Four daemon threads and eight queued tasks; a thirteenth pending task throws
 * RejectedExecutionException.
 */
private val yulaNetwork = ThreadPoolExecutor(
    4, 4, 0L, TimeUnit.SECONDS, ArrayBlockingQueue(8),
    ThreadFactory { Thread(it, "a4-yula-http").apply { isDaemon = true } },
)

internal fun yulaCanTrySpeechAlternative(answer: String): Boolean =
    answer == "Уточните команду" ||
        (answer.startsWith("Канал «") &&
            answer.contains("не найден среди доступных"))
