/*
 * Suspend identity function that returns the given flag unchanged.
 */
package tv.aldaria.foundation.ui

val PlaylistRowFlag: suspend (Boolean) -> Boolean =
    { x: Boolean -> x }
