/*
 * One page of catalogue cards as JSON objects, with a more-pages flag and optional message.
 */
package tv.aldaria.foundation.ui

import org.json.JSONObject

data class SourceCatalogueResult(
    val cards: List<JSONObject>,
    val hasMore: Boolean,
    val message: String? = null
)
