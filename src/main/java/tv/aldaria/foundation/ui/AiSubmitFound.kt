/*
 * Puts early AI results into shared results state on the main thread, dropping them when the
 * active profile changed or the generation counter has moved past this request.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AiSubmitFound(
    private val context: Context,
    private val profile: ViewerKind,
    private val request: Int,
    private val generation: MutableIntState,
    private val results: MutableState<List<AiResult>>,
) {
    suspend operator fun invoke(early: List<AiResult>) {
        // Main.immediate runs inline when already on the main thread, so the check and the write
        // happen with no other main-thread work between them.
        withContext(Dispatchers.Main.immediate) {
            // Only publish if the profile and the request are still the current ones.
            if (AiProfiles.active(context) == profile && generation.intValue == request) {
                results.value = early
            }
        }
    }
}
