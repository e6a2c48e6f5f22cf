/*
 * Each comparison reads lastIntent again, so the same comparator gives a different order once the
 * intent changes.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Orders cards by descending score: match score (only for FIND), profile affinity and rating.
internal class ScoreDescendingComparator(private val context: Context, private val profile: ViewerKind, private val lastIntent: MutableState<AiIntent>) : Comparator<JSONObject> {
                override fun compare(a: JSONObject, b: JSONObject): Int {
                    // In FIND mode a match score of 0.42 adds 42, which outweighs the rating term,
                    // since a vote_average of 7.5 adds only 0.75. Outside FIND, the term is 0.
                    val sb = if (lastIntent.value.command == AiCommand.FIND) b.optDouble("a4_match_score", 0.0) * 100.0 else 0.0
                    val sa = if (lastIntent.value.command == AiCommand.FIND) a.optDouble("a4_match_score", 0.0) * 100.0 else 0.0
                    val fb = AiProfiles.score(context, LampaMemory.topic(b), profile)
                    val fa = AiProfiles.score(context, LampaMemory.topic(a), profile)
                    val vb = b.optDouble("vote_average", 0.0) / 10.0
                    val va = a.optDouble("vote_average", 0.0) / 10.0
                    // Comparing b's total to a's puts higher totals first. Missing or non-numeric
                    // fields count as 0.0.
                    return (sb + fb + vb).compareTo(sa + fa + va)
                }
            }
