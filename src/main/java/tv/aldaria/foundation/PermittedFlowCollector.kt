/*
 * Passes only the permitted flag of each incoming access state on to the wrapped collector, in
 * order and without dropping repeats.
 */
package tv.aldaria.foundation

import kotlinx.coroutines.flow.FlowCollector

import tv.aldaria.foundation.ui.SiteAccessState

internal class PermittedFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<SiteAccessState> {
    override suspend fun emit(value: SiteAccessState) {
        collector.emit(value.permitted)
    }
}
