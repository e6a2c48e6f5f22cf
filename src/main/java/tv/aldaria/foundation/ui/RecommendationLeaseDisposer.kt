/*
 * DisposableEffect cleanup that releases the profile's recommendation refresh only when the lease
 * flag reads true at dispose time.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RecommendationLeaseDisposer(private val profile: ViewerKind, private val recommendationLease: MutableState<Boolean>) : DisposableEffectResult {
            override fun dispose() {
                if (recommendationLease.value) {
                    RecommendationRefresh.release(profile)
                }
            }
        }
