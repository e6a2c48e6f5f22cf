/*
 * A predicate that is true only for Media3 HttpDataSource.InvalidResponseCodeException values.
 */
package tv.aldaria.foundation.ui

import androidx.media3.datasource.HttpDataSource

object HttpStatusFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is HttpDataSource.InvalidResponseCodeException
}
