// Stand-in for the TMDB catalogue that the AI page asks through AiCinemaApi (api.themoviedb.org and the
// apitmdb.* mirrors the catalogue policy allows): search/multi, discover/movie, search/keyword,
// search/person and person/<id>/movie_credits, answered from stubs/server/data/tmdb.json by the request's
// own query, filters and page (20 a page).
package stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object AiStubs {
    private val data by lazy { JSONObject(File("stubs/server/data/tmdb.json").readText()) }
    private val credits = Regex("/3/person/(\\d+)/movie_credits")

    fun register() {
        StubServer.host("api.themoviedb.org", "apitmdb.cub.best", "apitmdb.cub.black", "apitmdb.durex.monster", "apitmdb.cubnotrip.top") { req ->
            val query = req.query["query"].orEmpty().lowercase()
            val movies = rows("movies").map { JSONObject(it.toString()).put("media_type", "movie") }
            val body = when {
                req.path == "/3/search/multi" -> page(
                    movies.filter { query.isNotBlank() && (it.optString("title") + " " + it.optString("original_title")).lowercase().contains(query) } +
                        rows("people").filter { query.isNotBlank() && it.optString("name").lowercase().contains(query) }.map { JSONObject(it.toString()).put("media_type", "person") },
                    req.query)
                // Results are always sorted by popularity, highest first. A sort_by parameter,
                // which real TMDB discover honours, is ignored here.
                req.path == "/3/discover/movie" -> page(movies.filter { discovered(it, req.query) }.sortedByDescending { it.optDouble("popularity") }, req.query)
                req.path == "/3/search/keyword" -> page(rows("keywords").filter { query.isNotBlank() && it.optString("name").contains(query) }, req.query)
                req.path == "/3/search/person" -> page(rows("people").filter { query.isNotBlank() && it.optString("name").lowercase().contains(query) }, req.query)
                credits.matches(req.path) -> {
                    val person = credits.matchEntire(req.path)!!.groupValues[1].toInt()
                    // Only a cast list is sent, while real TMDB movie credits also carry a crew
                    // list.
                    JSONObject().put("id", person).put("cast", JSONArray(movies.filter { ids(it, "cast").contains(person) }))
                }
                else -> return@host StubServer.Response(404, """{"status_code":34,"status_message":"The resource you requested could not be found."}""")
            }
            StubServer.Response(200, body.toString())
        }
    }

    private fun rows(key: String): List<JSONObject> = data.getJSONArray(key).let { a -> (0 until a.length()).map(a::getJSONObject) }

    private fun ids(movie: JSONObject, key: String): List<Int> = movie.optJSONArray(key)?.let { a -> (0 until a.length()).map(a::getInt) }.orEmpty()

    private fun numbers(value: String?): List<Int> = value.orEmpty().split(',', '|').mapNotNull { it.trim().toIntOrNull() }

    private fun discovered(movie: JSONObject, q: Map<String, String>): Boolean {
        val genres = ids(movie, "genre_ids")
        val with = numbers(q["with_genres"])
        return (with.isEmpty() || with.any(genres::contains)) &&
            numbers(q["without_genres"]).none(genres::contains) &&
            numbers(q["with_keywords"]).let { it.isEmpty() || it.any(ids(movie, "keywords")::contains) } &&
            (q["primary_release_year"] == null || movie.optString("release_date").startsWith(q["primary_release_year"]!!)) &&
            (q["primary_release_date.lte"] == null || movie.optString("release_date") <= q["primary_release_date.lte"]!!) &&
            movie.optInt("vote_count") >= (q["vote_count.gte"]?.toIntOrNull() ?: 0) &&
            movie.optDouble("vote_average") >= (q["vote_average.gte"]?.toDoubleOrNull() ?: 0.0) &&
            (q["with_runtime.lte"] == null || movie.optInt("runtime", 0) <= q["with_runtime.lte"]!!.toInt())
    }

    private fun page(items: List<JSONObject>, q: Map<String, String>): JSONObject {
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return JSONObject().put("page", page)
            .put("results", JSONArray(items.drop((page - 1) * 20).take(20)))
            .put("total_pages", (items.size + 19) / 20).put("total_results", items.size)
    }
}
