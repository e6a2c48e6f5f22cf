/*
 * Orders streams by ascending season only; streams in the same season compare equal.
 */
package tv.aldaria.foundation.ui

internal class CinemaStreamSeasonComparator : Comparator<CinemaStream> {
    override fun compare(a: CinemaStream, b: CinemaStream): Int =
        compareValues(a.season, b.season)
}
