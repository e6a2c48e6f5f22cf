/*
 * Holds a component name together with a display title.
 */
package tv.aldaria.foundation.ui

import android.content.ComponentName

data class LampaExternalPlayer(val component: ComponentName, val title: String)
