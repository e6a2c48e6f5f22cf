package tv.aldaria.foundation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import tv.aldaria.foundation.ui.ChannelEntry

/**
 * Реакция на изменение доступа: запоминает, что доступ был,
 * а при его потере сбрасывает канал-напоминание и уводит на главную.
 */
internal class PermissionCheckEffect(
    private val permitted: State<Boolean>,
    private val hadAccess: MutableState<Boolean>,
    private val reminderChannel: MutableState<ChannelEntry?>,
    private val page: MutableState<AppPage>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val allowed = permitted.value
        // Only a run after access was seen at least once resets state, so an initial denied state
        // leaves the channel and page untouched.
        if (allowed) {
            // Nothing here sets this back to false, so every later denied run repeats the reset.
            hadAccess.value = true
        } else if (hadAccess.value) {
            reminderChannel.value = null
            // При потере доступа уходим на главную, кроме экрана «Юлы».
            if (page.value != AppPage.YULA) page.value = AppPage.HOME
        }
    }
}
