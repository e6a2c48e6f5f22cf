/*
 * A key function that returns null for any item, whatever its value.
 */
package tv.aldaria.foundation.ui

private object ChannelPlaylistNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
