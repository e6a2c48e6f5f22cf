package tv.aldaria.foundation.ui

/**
 * Key function that returns null for every item, whatever it is.
 */
private object ChannelPlaylistNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
