/*
 * Picks one genre key from the active viewer profile and the intent, then turns it into a short
 * explanation and a discover/movie query. Because reason and url both call preferred, the text and
 * the query agree. An explicit topic wins only if it is known and not banned, and horror also
 * needs an adult profile without excludeHorror. Otherwise the highest-scoring allowed non-horror
 * genre is used if its score is above zero, else null.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object AiCinemaRecommendations {
    /**
     * Values are inserted verbatim as with_genres, and horror's value is the same id used by
     * without_genres below.
     */
    private val genres = mapOf(
        "kids" to "16|10751",
        "comedy" to "35",
        "scifi" to "878|14",
        "education" to "99",
        "music" to "10402",
        "horror" to "27",
    )

    fun preferred(c: Context, intent: AiIntent): String? {
        val kind = AiProfiles.active(c)
        val banned = AiProfiles.banned(c, kind)
        // For example, topic "horror" on a non-adult profile fails here and falls through to the
        // scored choice.
        intent.topic?.takeIf {
            it in genres &&
                it !in banned &&
                (it != "horror" || (kind == ViewerKind.ADULT && !intent.excludeHorror))
        }?.let { return it }
        // Otherwise pick the best-scored allowed genre, never horror.
        return genres.keys
            .filter { it != "horror" && it !in banned }
            .maxByOrNull { AiProfiles.score(c, it, kind) }
            ?.takeIf { AiProfiles.score(c, it, kind) > 0 }
    }

    /**
     * A null preference falls to the else text about popular, well-rated films without horror.
     */
    fun reason(c: Context, intent: AiIntent): String = when (preferred(c, intent)) {
        "kids" -> "Ориентируюсь на мультфильмы и семейное кино"
        "comedy" -> "Предлагаю комедии"
        "scifi" -> "Предлагаю фантастику"
        "education" -> "Предлагаю документальное кино"
        "music" -> "Предлагаю музыкальные фильмы"
        "horror" -> "Ужасы — по вашему прямому запросу"
        else -> "Истории пока мало: начну с популярных фильмов с хорошими оценками, без ужасов"
    }

    fun url(c: Context, intent: AiIntent): String {
        val kind = AiProfiles.active(c)
        val preferred = preferred(c, intent)
        // The date uses the device time zone, and Locale.ROOT keeps its digits ASCII.
        val params = mutableListOf(
            "include_adult=false",
            "sort_by=popularity.desc",
            "vote_count.gte=100",
            "vote_average.gte=6",
            "primary_release_date.lte=" +
                SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()),
        )
        // With no preference, genres[null] is null and no genre filter is added.
        genres[preferred]?.let { params += "with_genres=$it" }
        // Horror is excluded unless it was explicitly chosen for an adult who neither excluded nor
        // banned it.
        if (preferred != "horror" || kind != ViewerKind.ADULT ||
            intent.excludeHorror || "horror" in AiProfiles.banned(c, kind)
        ) {
            params += "without_genres=27"
        }
        if (intent.evening) params += "with_runtime.lte=150"
        // Parameters are joined without URL encoding.
        return "discover/movie?" + params.joinToString("&")
    }
}
