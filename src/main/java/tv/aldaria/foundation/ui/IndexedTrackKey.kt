/*
 * Turns an (index, track) key function into an index-only lookup for the lazy list.
 */
package tv.aldaria.foundation.ui

internal class IndexedTrackKey(
    private val key: (Int, IptvAudioTrack) -> Any,
    private val items: List<IptvAudioTrack>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
