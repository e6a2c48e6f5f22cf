package tv.aldaria.foundation.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Общий счётчик изменений библиотеки. Каждый вызов [changed]
 * увеличивает его на единицу.
 */
object LibraryRevision {
    val value = MutableStateFlow(0)
    fun changed() {
        // update retries under contention, so concurrent calls never lose increments.
        value.update { it + 1 }
    }
}
