/*
 * Runs copyEpgFile on the IO dispatcher and, on failure, writes the exception message (empty if it
 * has none) into the error state.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importEpg(
    context: Context,
    uri: Uri,
    error: MutableState<String>,
) {
    withContext(Dispatchers.IO) {
        copyEpgFile(context, uri)
    }.onFailure {
        error.value = it.message.orEmpty()
    }
}
