/*
 * Plain value pairing an app package name with its display title.
 */
package tv.aldaria.foundation.ui

data class CinemaPortalApp(val packageName: String, val title: String)
