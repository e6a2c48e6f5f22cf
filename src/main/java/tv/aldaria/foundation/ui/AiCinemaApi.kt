package tv.aldaria.foundation.ui

import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * TMDB methods ("search/multi?…", "discover/movie?…", "person/<id>/movie_credits") over
 * CatalogueHttp, in Russian. The hosts are tried in order, so a mirror answers when the one
 * before it fails; the last failure is thrown when none answers.
 */
internal object AiCinemaApi {
    private val hosts = listOf(
        "api.themoviedb.org",
        "apitmdb.cub.best",
        "apitmdb.cub.black",
        "apitmdb.durex.monster",
        "apitmdb.cubnotrip.top",
    )

    suspend fun get(method: String): JSONObject {
        // "|" (genres joined as "or") is not allowed in a URI as it stands.
        val path = method.removePrefix("/").replace("|", "%7C") + (if ('?' in method) "&" else "?") + "language=ru-RU"
        var failure: Exception? = null
        for (host in hosts) {
            try {
                return JSONObject(CatalogueHttp.get("https://$host/3/$path"))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                failure = error
            }
        }
        throw failure ?: IllegalStateException("Каталог не ответил")
    }
}
