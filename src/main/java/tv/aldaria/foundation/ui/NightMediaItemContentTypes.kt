/*
 * Turns a per-movie content-type function into the index-based form a lazy grid asks for, reading
 * the movie at each index.
 */
package tv.aldaria.foundation.ui

internal class NightMediaItemContentTypes(
    private val items: List<CinemaMovie>,
    private val contentType: (CinemaMovie) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
