/*
 * Builds what the channel browser shows for a playlist and keeps the state of a drag-to-reorder
 * gesture. `playlistIndex` combines the playlist's entries, the active profile, the child
 * permit-list and the categories hidden by the layout into a `PlaylistBrowseIndex`.
 * `browseSnapshot` turns entries and groups into ordered categories with their sections and
 * counts. A reorder begins outside these functions by filling `movingScope`, `movingIds` and
 * `movingIndex`. `move` then shifts a tile within `movingIds`. `finishMove` stores the order and
 * moves the selection, and `cancelMove` clears all three states.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** Browse index of one playlist: the profile filter, the child permit-list and the categories hidden by the layout. */
internal fun playlistIndex(
    store: PlaylistStore,
    context: Context,
    layout: BrowseLayout,
    playlist: M3uPlaylist,
    data: PlaylistData = store.data(playlist.id),
): PlaylistBrowseIndex {
    // A category is hidden only if it is one of this playlist's group names and the layout marks
    // it deleted for this playlist id.
    val hidden = data.groupNames.filterTo(mutableSetOf()) { layout.deletedCategory(playlist.id, it) }
    // The result comes from `playlistBrowseIndexes`, looked up with the entries, the active
    // profile, the child keys and the hidden set.
    return playlistBrowseIndexes.get(
        store.entries(playlist.id, playlist.name, data),
        AiProfiles.active(context),
        AiProfiles.childKeys(context),
        hidden,
    )
}

/**
 * System category ids begin with a NUL character, so a group name would clash with one only if it
 * began with that same character.
 */
internal const val FAVORITES_CATEGORY = "\u0000favorites"
internal const val GLOBAL_CATEGORY = "\u0000global"
internal const val RECENT_CATEGORY = "\u0000recent"
internal const val ALL_CATEGORY = "\u0000all"

/** System categories (favourites, global favourites, recent, all channels) followed by one category per group. */
internal fun browseSnapshot(
    entries: List<ChannelEntry>,
    library: ChannelLibrary,
    groups: Map<String, List<ChannelEntry>>,
): BrowseSnapshot {
    // The key set is read once, and the favourites keep the order they have in `entries`.
    val favorites = library.favoriteKeys().let { keys -> entries.filter { it.key in keys } }
    // A `true` third field marks a removable system category, dropped when its list is empty; "all
    // channels" has `false` and is always kept, even with no entries. With no favourites and
    // nothing recent, the list holds only global and all.
    val system = listOf(
        Triple(Category(FAVORITES_CATEGORY, "Избранное", TvSymbol.HEART, Color(0xFFFF91AD)), favorites, true),
        Triple(Category(GLOBAL_CATEGORY, "Глобальное", TvSymbol.DOUBLE_HEART, Color(0xFFFF91AD)), library.global(), true),
        Triple(Category(RECENT_CATEGORY, "Недавние", TvSymbol.HISTORY, Color(0xFF70DFC0)), library.recent(), true),
        Triple(Category(ALL_CATEGORY, "Все каналы", TvSymbol.ALL, Color(0xFFE4C66A)), entries, false),
    ).filter { !it.third || it.second.isNotEmpty() }
    // The insertion order puts the surviving system categories first and then the groups in the
    // map's own iteration order.
    val sections = LinkedHashMap<String, List<ChannelEntry>>()
    system.forEach { sections[it.first.id] = it.second }
    groups.forEach { (group, items) -> sections[group] = items }
    // Counts are derived from the sections, so a category's badge always equals its section's
    // size.
    return BrowseSnapshot(
        categories = system.map { it.first } + groups.keys.map { Category(it, it, TvSymbol.ALL, Color(0xFF7BAEE0)) },
        counts = sections.mapValues { it.value.size },
        sections = sections,
    )
}

internal fun move(movingIds: MutableState<List<String>?>, movingIndex: MutableState<Int?>, fromIndex: Int, toIndex: Int) {
    // Does nothing when no move is in progress.
    val ids = movingIds.value ?: return
    // A target outside the list is ignored, so pushing the first tile up or the last tile down
    // leaves the order unchanged.
    if (toIndex !in ids.indices) return
    movingIds.value = moveTile(ids, fromIndex, toIndex)
    // `movingIndex` follows the tile to its new place, so the next move starts from there.
    movingIndex.value = toIndex
}

/**
 * Clearing all three states ends the gesture; `finishMove` also ends here after saving.
 */
internal fun cancelMove(movingScope: MutableState<String?>, movingIndex: MutableState<Int?>, movingIds: MutableState<List<String>?>) {
    movingScope.value = null
    movingIndex.value = null
    movingIds.value = null
}

/** Saves the order; category scopes are the playlist id, channel scopes "playlist|category". */
internal fun finishMove(
    movingScope: MutableState<String?>,
    layout: BrowseLayout,
    movingIndex: MutableState<Int?>,
    selectedCategory: MutableIntState,
    selectedChannel: MutableIntState,
    movingIds: MutableState<List<String>?>,
) {
    val scope = movingScope.value
    val ids = movingIds.value
    val index = movingIndex.value
    // The order is saved only when both a scope and a list exist; the index is optional.
    if (scope != null && ids != null) {
        layout.saveOrder(scope, ids)
        // A scope containing '|' is a channel scope, so it moves the channel selection. For
        // example, "p1|News" with index 3 selects channel 3, while "p1" selects category 3.
        if (index != null) (if ('|' in scope) selectedChannel else selectedCategory).intValue = index
    }
    // The state is cleared even when nothing was saved, so a half-started move never lingers.
    cancelMove(movingScope, movingIndex, movingIds)
}
