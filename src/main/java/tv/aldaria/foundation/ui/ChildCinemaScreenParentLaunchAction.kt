/*
 * No-argument action that stores the captured card in parentLaunch, replacing any previous value.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ChildCinemaScreenParentLaunchAction(private val card: JSONObject, private val parentLaunch: MutableState<JSONObject?>) : () -> Unit {
    override fun invoke() {
        parentLaunch.value = card
    }
}
