/*
 * A content-type function that returns null for every item.
 */
package tv.aldaria.foundation.ui

private object ItemsDefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
