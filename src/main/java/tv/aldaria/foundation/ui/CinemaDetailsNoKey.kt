package tv.aldaria.foundation.ui

/** Item key provider that gives every item no explicit key. */
internal data object CinemaDetailsNoKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?) = null
}
