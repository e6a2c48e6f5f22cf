/*
 * Click action with the same behaviour as CinemaOpenLampaA, opening the cinema view for one card
 * through openCinema.
 */
package tv.aldaria.foundation.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CinemaOpenLampaC(private val card: JSONObject, private val profile: ViewerKind, private val query: MutableState<String>, private val cinemaCard: MutableState<String?>, private val resume: MutableState<Boolean>, private val recommendation: MutableState<String?>, private val open: MutableState<Boolean>) : () -> Unit {
                                    override fun invoke() {
                                        // Because LAMPA is fixed, only the card's own data varies
                                        // the target string that openCinema receives.
                                        val target = recommendationTarget(card, RecommendationBackend.LAMPA).toString()
                                        openCinema(profile, query, cinemaCard, resume, recommendation, open, target = target)
                                    }
                                }
