/*
 * Holds result cards as JSON objects plus an optional error message, null by default.
 */
package tv.aldaria.foundation.ui

import org.json.JSONObject

internal data class AiCinemaResponse(
    val cards: List<JSONObject>,
    val error: String? = null,
)
