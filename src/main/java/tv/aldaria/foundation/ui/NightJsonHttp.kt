package tv.aldaria.foundation.ui

/**
 * JSON transport of the catalogue add-on and Cinemeta: only https addresses under the two
 * catalogue roots of NightCatalogCore are fetched, without following redirects.
 */
object NightJsonHttp {
    fun allowed(url: String): Boolean =
        listOf(NightCatalogCore.tmdb, NightCatalogCore.cinemeta).any { url.startsWith("$it/") }

    suspend fun get(url: String): String {
        require(allowed(url)) { "Адрес каталога не разрешён" }
        return CinemaProviderHttp.get(url)
    }
}
