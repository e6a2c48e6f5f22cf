/*
 * Connects the access flag to the hub's action stream: when invoked, it checks permission once
 * and, if allowed, feeds every action from YulaHub.actions to a YulaActionCollector that updates
 * the shared navigation and search states.
 */
package tv.aldaria.foundation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import tv.aldaria.foundation.ui.ChannelEntry
import tv.aldaria.foundation.ui.ChildSection
import tv.aldaria.foundation.ui.YulaHub

/** Пока доступ есть, собирает действия хаба «Юлы». */
internal class ActionCollectionEffect(
    private val permitted: State<Boolean>,
    private val activity: MainActivity,
    private val page: MutableState<AppPage>,
    private val reminderChannel: MutableState<ChannelEntry?>,
    private val selectedMovie: MutableState<String>,
    private val childSection: MutableState<ChildSection?>,
    private val aiQuery: MutableState<String>,
    private val aiSearchRevision: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The flag is read once per invocation, so if access is off now nothing is collected until
        // invoke runs again.
        if (permitted.value) {
            // Suspends while the action flow runs; cancelling the calling coroutine ends the
            // collection.
            YulaHub.actions.collect(
                YulaActionCollector(
                    activity = activity,
                    page = page,
                    reminderChannel = reminderChannel,
                    selectedMovie = selectedMovie,
                    childSection = childSection,
                    aiQuery = aiQuery,
                    aiSearchRevision = aiSearchRevision,
                ),
            )
        }
    }
}
