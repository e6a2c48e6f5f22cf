/*
 * Click action with the same behaviour as CinemaOpenLampaA: it opens the cinema view for one card
 * on the LAMPA backend.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CinemaOpenLampaB(private val card: JSONObject, private val profile: ViewerKind, private val query: MutableState<String>, private val cinemaCard: MutableState<String?>, private val resume: MutableState<Boolean>, private val recommendation: MutableState<String?>, private val open: MutableState<Boolean>) : () -> Unit {
                                override fun invoke() {
                                    // The target is built on each click from the card with LAMPA
                                    // as the backend, then passed on as a string.
                                    val target = recommendationTarget(card, RecommendationBackend.LAMPA).toString()
                                    openCinema(profile, query, cinemaCard, resume, recommendation, open, target = target)
                                }
                            }
