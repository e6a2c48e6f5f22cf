/*
 * Compares track indices within one group by their formats' video height, tallest first.
 */
package tv.aldaria.foundation.ui

import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi

@androidx.annotation.OptIn(UnstableApi::class)
internal class TrackHeightComparator(private val group: Tracks.Group) : Comparator<Int> {
    /**
     * Passing b before a reverses the order, so heights 1080 and 720 sort as 1080 then 720; an
     * unset height (-1) sorts last.
     */
    override fun compare(a: Int, b: Int): Int = compareValues(
        group.getTrackFormat(b).height,
        group.getTrackFormat(a).height,
    )
}
