/*
 * Maps a stream of SiteAccessState values to their permitted flags; each collect call starts a new
 * collection of the source through a wrapping collector.
 */
package tv.aldaria.foundation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import tv.aldaria.foundation.ui.SiteAccessState

/** Проекция состояния доступа на флаг permitted. */
internal class PermittedFlow(
    private val source: Flow<SiteAccessState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PermittedFlowCollector(collector))
    }
}
