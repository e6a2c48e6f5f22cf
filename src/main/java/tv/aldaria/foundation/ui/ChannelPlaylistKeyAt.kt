/*
 * Maps a list position, given as any Number, to the key of the item at that index.
 */
package tv.aldaria.foundation.ui

private class ChannelPlaylistKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Any) -> Any {
    override fun invoke(position: Any): Any {
        return invoke((position as Number).toInt())
    }

    operator fun invoke(i: Int): Any = key(items[i])
}
