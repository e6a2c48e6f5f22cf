package tv.aldaria.foundation.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Stateless helper that turns a JSON plan into an AiCinemaResponse by calling the injected get
 * function and filtering, ranking and paging the JSON rows it returns.
 */
object AiCinemaNative {
    /**
     * Topic names mapped to genre ids; finish keeps only items whose genre_ids contain the topic's
     * id, and 27 is also the id that excludeHorror removes.
     */
    private val genres = mapOf("comedy" to 35, "scifi" to 878, "kids" to 16, "education" to 99, "music" to 10402, "horror" to 27)
    /**
     * URL-encodes user text as UTF-8 before it is placed in a query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * Returns the objects in the named array, skipping non-object entries; a missing key gives an
     * empty list rather than null.
     */
    private fun JSONObject.rows(key: String = "results") = optJSONArray(key)?.let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }.orEmpty()
    /**
     * Splits text into words, keeps words longer than two characters that are not in the excluded
     * set, and strips one listed ending from words over five characters, so "фильмами" becomes
     * "фильм".
     */
    private fun terms(text: String) = aiText(text).split(*charArrayOf())
        .filter { it.length > 2 && it !in setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "") }
        .map { if (it.length > 5) it.replace(Regex("(иями|ами|ями|ого|ому|ыми|ими|ов|ев|ой|ом|ем|ах|ях|ую|ая|ое|ые|ый|ий|а|я|ы|и|у|ю|е)$"), "") else it }

    private fun finish(input: List<JSONObject>, plan: JSONObject, error: String? = null, limit: Int = 30) =
        AiCinemaResponse(input.filter { item ->
            val type = item.optString("media_type").ifBlank { if (item.has("title")) "movie" else if (item.has("first_air_date")) "" else "person" }
            val ids = item.optJSONArray("genre_ids")?.let { value -> (0 until value.length()).map(value::optInt) } ?: emptyList()
            // Adult items are dropped, and with excludeHorror set any item tagged 27 is dropped;
            // an unknown topic makes the genre lookup null, so the topic check passes.
            item.optLong("") > 0 && type in setOf("movie", "") && !item.optBoolean("adult") &&
                (!plan.optBoolean("excludeHorror") || 27 !in ids) && (plan.optString("topic").let { genres[it]?.let(ids::contains) != false })
        }.distinctBy { (it.optString("media_type").ifBlank { "movie" }) + ":" + it.optString("") }
            .sortedWith(compareByDescending<JSONObject> { it.optDouble("a4_match_score", 0.0) }
                .thenByDescending { it.optDouble("popularity", 0.0) }).take(limit).map { raw ->
                val item = JSONObject(raw.toString()).put("source", "")
                // Each kept row is copied before fields are added, so the caller's objects are
                // left unchanged.
                item.put("media_type", raw.optString("media_type").ifBlank { if (raw.has("title")) "movie" else "" })
                val poster = raw.optString("poster_path")
                // Only relative paths get a w185 image URL; values that already contain a scheme
                // are left without a4_poster.
                if (poster.startsWith('/') && !poster.contains("://")) {
                    item.put("a4_poster", "https://image.tmdb.org/t/p/w185$poster")
                }
                item
            }, error)

    internal suspend fun request(plan: JSONObject, get: suspend (String) -> JSONObject = AiCinemaApi::get): AiCinemaResponse {
        val query = plan.optString("query")
        // Out-of-range pages are clamped, so 0 or a negative value becomes 1 and 900 becomes 500.
        val page = plan.optInt("page", 1).coerceIn(1, 500)
        return when (plan.optString("kind")) {
            "DETAIL" -> finish(listOf(get(plan.getString("method"))), plan)
            "ACTOR" -> requestActor(query, get, plan, page)
            "STORY" -> {
                val concepts = listOf("космос|космич|space" to "space travel","" to "robot","пришел|инопланет|alien" to "alien","призрак|ghost" to "ghost","путешеств.*времен|машин.*времен" to "time travel","памят|амнези" to "amnesia","" to "heist","остров|island" to "island","" to "prison","" to "school","" to "","" to "zombie","динозавр|dinosaur" to "dinosaur","волшеб|magic" to "magic")
                // Up to three English keywords are taken from the concept patterns that match the
                // normalized query.
                val words = concepts.filter { Regex(it.first).containsMatchIn(aiText(query)) }.map { it.second }.take(3)
                // A keyword id is kept only when a search result's normalized name equals the
                // keyword exactly.
                val keywordIds = words.mapNotNull { word -> get("search/keyword?query=${enc(word)}").rows().firstOrNull { aiText(it.optString("name")) == aiText(word) }?.optLong("")?.takeIf { it > 0 } }
                val year = Regex("").find(query)?.value
                // Each plan page covers two discover pages, so page 3 fetches pages 5 and 6.
                val pages = listOf(page * 2 - 1, page * 2)
                val base = "include_adult=false&sort_by=popularity.desc${if (plan.optBoolean("excludeHorror")) "&without_genres=27" else ""}${year?.let { "&primary_release_year=$it" }.orEmpty()}${if (keywordIds.isEmpty()) "" else "&with_keywords=${keywordIds.joinToString(",")}"}"
                val needed = terms(query)
                // Both discover pages are requested in parallel, and coroutineScope waits for both
                // before the rows are merged.
                val discovered = coroutineScope { pages.map { page -> async { get("discover/movie?$base&page=$page").rows() } }.awaitAll().flatten() }
                    .map { result ->
                        val value = terms("${result.optString("overview")} ${result.optString("title")}").joinToString(" ")
                        // Score is 0.5 when keyword ids were found, plus the share of query terms
                        // found in the title and overview; with one id and two of four terms
                        // matched, 0.5 + 0.5 = 1.0.
                        JSONObject(result.toString()).put("a4_match_score", (if (keywordIds.isEmpty()) 0.0 else .5) +
                            (needed.count(value::contains).toDouble() / needed.size.coerceAtLeast(1)))
                    }.filter { it.optDouble("a4_match_score") > 0 }
                // A hint is passed in the error slot even when matches exist.
                finish(discovered, plan, if (discovered.isEmpty()) "Не удалось сопоставить сюжет. Добавьте актёра, год или ещё одну деталь." else "Возможные совпадения по описанию. Уточните детали.")
            }
            else -> finish(get(plan.getString("method")).rows(), plan).let {
                // An empty TITLE search with a non-blank query falls back to searching by actor.
                if (it.cards.isEmpty() && query.isNotBlank() && plan.optString("kind") == "TITLE") requestActor(query, get, plan, page) else it
            }
        }
    }

    private suspend fun requestActor(query: String, get: suspend (String) -> JSONObject, plan: JSONObject, page: Int): AiCinemaResponse {
        val normalized = aiText(query)
        val stemmed = normalized.split(*charArrayOf()).joinToString(" ") {
            when {
                it.length <= 3 -> it
                it.endsWith("") -> it.dropLast(2)
                it.endsWith("") -> it.dropLast(2) + ""
                it.endsWith("") -> it.dropLast(2) + ""
                // A trailing "а" is dropped from words longer than three characters.
                it.endsWith('а') -> it.dropLast(1)
                else -> it
            }
        }
        // The raw name is tried first and the stemmed one only if it yields no acting or credited
        // person; distinct avoids repeating the same request.
        val people = listOf(normalized, stemmed).distinct().firstNotNullOfOrNull { value ->
            get("search/person?include_adult=false&query=${enc(value)}").rows().filter { !it.optBoolean("adult") && (it.optString("known_for_department") == "Acting" || it.optJSONArray("known_for")?.length().orZero() > 0) }
                .takeIf { it.isNotEmpty() }
        }.orEmpty()
        val person = people.maxByOrNull { entry ->
            val personal = terms(normalized)
            // Each name term shared with the query is worth 100, so two matches at popularity 5
            // (205) beat one match at popularity 90 (190).
            personal.count { terms(entry.optString("name")).contains(it) } * 100 + entry.optDouble("popularity", 0.0)
        } ?: return AiCinemaResponse(emptyList(), "Актёр не найден. Уточните имя и фамилию.")
        val credits = get("person/${person.optLong("")}/movie_credits").rows("cast").map {
            // Every credit gets score 1.0, so after filtering the credits are ordered by
            // popularity.
            JSONObject(it.toString()).put("a4_actor", person.optString("name")).put("a4_match_score", 1.0)
        }
        val matches = finish(credits, plan, null, 1000).cards
        // Up to 1000 filtered credits are paged 30 at a time, so page 2 shows items 31 to 60.
        return AiCinemaResponse(matches.drop((page - 1) * 30).take(30), if (matches.isEmpty()) "У актёра нет подходящих фильмов." else null)
    }

    /**
     * Treats a missing known_for array as length 0 in the person filter.
     */
    private fun Int?.orZero() = this ?: 0
}
