/*
 * Holds one playlist entry: its title, its URL and whether it is a folder.
 */
package tv.aldaria.foundation.ui

data class TorrServerItem(val title: String, val url: String, val folder: Boolean)
