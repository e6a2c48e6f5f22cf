/*
 * Applies one hub action to the app's screen state. After checking access and whether the action
 * is current, it follows the first matching branch: a channel, then a page name, then a key code.
 * Exceptions other than cancellation are sent to diagnostics.
 */
package tv.aldaria.foundation

import android.view.KeyEvent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

import tv.aldaria.foundation.ui.AppDiagnostics
import tv.aldaria.foundation.ui.ChannelEntry
import tv.aldaria.foundation.ui.ChildSection
import tv.aldaria.foundation.ui.SiteAccess
import tv.aldaria.foundation.ui.SiteAccessState
import tv.aldaria.foundation.ui.YulaAction
import tv.aldaria.foundation.ui.YulaHub

/**
 * Выполняет действия «Юлы»: переход на канал, открытие страницы
 * или нажатие клавиши. Ошибки записываются в диагностику.
 */
internal class YulaActionCollector(
    private val activity: MainActivity,
    private val page: MutableState<AppPage>,
    private val reminderChannel: MutableState<ChannelEntry?>,
    private val selectedMovie: MutableState<String>,
    private val childSection: MutableState<ChildSection?>,
    private val aiQuery: MutableState<String>,
    private val aiSearchRevision: MutableIntState,
) : FlowCollector<YulaAction> {
    override suspend fun emit(value: YulaAction) {
        try {
            // Access is checked again for each action, so actions that arrive after access is lost
            // are dropped even while collection continues.
            if (!SiteAccess.state.value.permitted) return
            if (
                !YulaHub.isActionCurrent(
                    activity.applicationContext,
                    value,
                )
            ) return
            // When a channel is set it takes priority, and the page, query and key are ignored.
            if (value.channel != null) {
                page.value = AppPage.TV
                reminderChannel.value = value.channel
            } else if (value.page.isNotBlank()) {
                reminderChannel.value = null
                // CINEMA opens with no movie or child section selected.
                if (value.page == "CINEMA") {
                    selectedMovie.value = ""
                    childSection.value = null
                }
                if (value.page == "AI") {
                    aiQuery.value = value.query
                    // The counter changes on every AI action, so observers see a new search even
                    // when the query is identical.
                    aiSearchRevision.intValue += 1
                }
                // Unrecognised names, such as "MUSIC", fall back to AppPage.HOME.
                page.value = when (value.page) {
                    "SETTINGS" -> AppPage.SETTINGS
                    "SEARCH" -> AppPage.SEARCH
                    "LAST_CHANNEL" -> AppPage.LAST_CHANNEL
                    "AI" -> AppPage.AI
                    "TV" -> AppPage.TV
                    "ANIME" -> AppPage.ANIME
                    "LAMPA" -> AppPage.LAMPA
                    "NIGHT" -> AppPage.NIGHT
                    "PROFILE" -> AppPage.PROFILE
                    "CONTINUE_MOVIE" -> AppPage.CONTINUE_MOVIE
                    "LICENSE" -> AppPage.LICENSE
                    "CINEMA" -> AppPage.CINEMA
                    else -> AppPage.HOME
                }
            } else if (value.key != 0) {
                // Simulates one full press: DOWN then UP with the same code, through the
                // activity's dispatch.
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, value.key))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, value.key))
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the collecting coroutine still stops it.
            throw error
        } catch (error: Exception) {
            // Other errors are only recorded and emit returns normally, so later actions are still
            // collected.
            AppDiagnostics.record("Юла · выполнение действия", error)
        }
    }
}
