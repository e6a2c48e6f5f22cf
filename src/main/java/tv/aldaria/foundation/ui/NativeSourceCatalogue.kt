/*
 * Answers a JSON plan with a SourceCatalogueResult. A DETAIL plan loads details for the movie
 * stored in card.a4_movie. Any other plan browses one page of a section through
 * NightMediaRepository.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import org.json.JSONObject

object NativeSourceCatalogue {
    suspend fun request(c: Context, plan: JSONObject): SourceCatalogueResult {
        if (plan.optString("kind") == "DETAIL") {
            val movie = plan.optJSONObject("card")?.optJSONObject("a4_movie")?.let(::movieFromJson)
                ?: return SourceCatalogueResult(emptyList(), false, "Сведения отсутствуют")
            return SourceCatalogueResult(listOf(sourceCatalogueCard(NightMediaRepository.details(movie))), false)
        }

        var section = plan.optString("section", "Популярное")
        // These section names fall back to the default section.
        if (section in listOf("Главная", "Для вас", "Каталог")) section = "Популярное"
        val page = NightMediaRepository.browse(
            c,
            NightQuery(section, plan.optString("query"), plan.optInt("page", 1).coerceIn(1, 500)),
            force = plan.optBoolean("forceCatalogue")
        )
        // A blank message becomes null.
        return SourceCatalogueResult(page.movies.map(::sourceCatalogueCard), page.hasMore, page.message.ifBlank { null })
    }
}
