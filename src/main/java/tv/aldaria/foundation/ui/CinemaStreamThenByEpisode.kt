/*
 * Orders streams by the given comparator first, breaking its ties by episode.
 */
package tv.aldaria.foundation.ui

internal class CinemaStreamThenByEpisode(
    private val thenBy: Comparator<CinemaStream>,
) : Comparator<CinemaStream> {
    override fun compare(
        a: CinemaStream,
        b: CinemaStream,
    ): Int {
        // A nonzero primary result wins, and episodes are compared only on ties.
        val selector = thenBy.compare(a, b); if (selector != 0) return selector; return compareValues(
            a.episode,
            b.episode
        )
    }
}
