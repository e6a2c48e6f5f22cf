/*
 * Click action that opens the cinema view for one card, aimed at the backend that
 * recommendationBackend picks for that card, passing the captured Compose states unchanged to
 * openCinema.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CinemaOpenByBackend(private val card: JSONObject, private val profile: ViewerKind, private val query: MutableState<String>, private val cinemaCard: MutableState<String?>, private val resume: MutableState<Boolean>, private val recommendation: MutableState<String?>, private val open: MutableState<Boolean>) : () -> Unit {
                                        override fun invoke() {
                                            // The backend and target are worked out from the card
                                            // on each click, not when the action is built.
                                            val target = recommendationTarget(card, recommendationBackend(card)).toString()
                                            openCinema(profile, query, cinemaCard, resume, recommendation, open, target = target)
                                        }
                                    }
