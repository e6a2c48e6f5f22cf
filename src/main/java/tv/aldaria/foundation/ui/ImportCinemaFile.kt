/*
 * Passes the current name and type values plus the file text to the store's import.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState

internal suspend fun importCinemaFile(
    store: CinemaStore,
    content: String,
    name: MutableState<String>,
    type: MutableState<String>,
) { store.importFile(name.value, type.value, content) }
