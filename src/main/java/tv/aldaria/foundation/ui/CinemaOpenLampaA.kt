/*
 * Click action that opens the cinema view for one card and forwards the captured shared states to
 * openCinema.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CinemaOpenLampaA(private val card: JSONObject, private val profile: ViewerKind, private val query: MutableState<String>, private val cinemaCard: MutableState<String?>, private val resume: MutableState<Boolean>, private val recommendation: MutableState<String?>, private val open: MutableState<Boolean>) : () -> Unit {
                        override fun invoke() {
                            // The backend is fixed as LAMPA here, not read from the card as
                            // CinemaOpenByBackend does.
                            val target = recommendationTarget(card, RecommendationBackend.LAMPA).toString()
                            openCinema(profile, query, cinemaCard, resume, recommendation, open, target = target)
                        }
                    }
