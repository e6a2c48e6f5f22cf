/*
 * Builds the action chips for one EPG source card. SourceChipsContent wraps EpgSourceButtons as a
 * FlowRowScope lambda, and each tile passes the source's url to an EpgHub action. The priority
 * tile reads the current sources list on each composition.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** The chips of one EPG source card (SourceItemContent). */
internal fun SourceChipsContent(context: Context, source: EpgSource, sources: State<List<EpgSource>>): @Composable FlowRowScope.() -> Unit =
    { EpgSourceButtons(context, source, sources) }

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.EpgSourceButtons(context: Context, s: EpgSource, sources: State<List<EpgSource>>) {
    IconTile(TvSymbol.REFRESH, "Обновить источник") { EpgHub.update(context, s.url) }
    // Sources are compared by url, not by object, and the first entry counts as priority; an empty
    // list gives null, so no tile is selected.
    val isPriority = sources.value.firstOrNull()?.url == s.url
    IconTile(TvSymbol.ALL, "Приоритетный источник", selected = isPriority) { EpgHub.prioritize(context, s.url) }
    IconTile(TvSymbol.INFO, "Включить или отключить", selected = s.enabled) { EpgHub.enable(context, s.url) }
    IconTile(TvSymbol.HISTORY, "Очистить кэш источника") { EpgHub.clear(context, s.url) }
    IconTile(TvSymbol.DELETE, "Удалить источник") { EpgHub.remove(context, s.url) }
}
