/*
 * Gives a null content type for each index into the track list.
 */
package tv.aldaria.foundation.ui

internal class IndexedTrackContentType(private val items: List<IptvAudioTrack>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
