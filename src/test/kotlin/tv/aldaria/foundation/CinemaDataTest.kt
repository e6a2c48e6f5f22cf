/*
 * Exercises the cinema data layer against StubServer, which is started before each test. It covers
 * catalogue browsing and search through NightMediaRepository, stream resolution through
 * CinemaRepository, identity lookup, availability checks, playback history and the shelf, custom
 * source import, and the pure paging, search and error-message helpers. The catalogue and film
 * helpers go through the same browse call, so most movies come from the stub's answers rather than
 * being built by hand. The titles, ids and counts expected below are the ones the stub serves.
 */
package tv.aldaria.foundation

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer
import tv.aldaria.foundation.ui.AnimeVostCinemaSource
import tv.aldaria.foundation.ui.CinemaAvailability
import tv.aldaria.foundation.ui.CinemaAvailabilityState
import tv.aldaria.foundation.ui.CinemaContentException
import tv.aldaria.foundation.ui.CinemaHttpException
import tv.aldaria.foundation.ui.CinemaIdentityResolver
import tv.aldaria.foundation.ui.CinemaImdbIdentity
import tv.aldaria.foundation.ui.CinemaMovie
import tv.aldaria.foundation.ui.CinemaPlaybackHistory
import tv.aldaria.foundation.ui.CinemaRepository
import tv.aldaria.foundation.ui.CinemaShelf
import tv.aldaria.foundation.ui.CinemaStore
import tv.aldaria.foundation.ui.NightCatalogCore
import tv.aldaria.foundation.ui.NightMediaRepository
import tv.aldaria.foundation.ui.NightQuery
import tv.aldaria.foundation.ui.ViewerKind
import tv.aldaria.foundation.ui.addCinemaFile
import tv.aldaria.foundation.ui.cinemaAppendDistinct
import tv.aldaria.foundation.ui.cinemaFailureLabel
import tv.aldaria.foundation.ui.cinemaFetchIdentity
import tv.aldaria.foundation.ui.cinemaLoadMessage
import tv.aldaria.foundation.ui.cinemaSearchIntent
import tv.aldaria.foundation.ui.cinemaSearchRank
import tv.aldaria.foundation.ui.cinemaShouldAppend
import tv.aldaria.foundation.ui.sourceCatalogueCard

@RunWith(RobolectricTestRunner::class)
class CinemaDataTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun start() = StubServer.start()

    /**
     * The section defaults to "Популярное"; runBlocking lets plain test methods call the
     * suspending browse.
     */
    private fun catalogue(query: String, section: String = "Популярное") =
        runBlocking { NightMediaRepository.browse(context, NightQuery(section, query)) }

    /**
     * Searches by title and takes the first exact-title match; first throws if the stub returns
     * none.
     */
    private fun film(title: String) = catalogue(title).movies.first { it.title == title }

    @Test
    fun searchFindsTitlesInTheCatalogueAndTheAnimeLibraries() {
        val page = catalogue("Северный ветер")
        // Sorting by cinemaSearchRank puts the exact title before the longer series title.
        val ranked = page.movies.sortedByDescending { cinemaSearchRank(it.title, "Северный ветер") }.map { it.title to it.contentType }
        assertEquals(listOf("Северный ветер" to "movie", "Северный ветер: Хроники" to "tv"), ranked)
        assertEquals("tt1000101", page.movies.first { it.contentType == "movie" }.imdbId)
        // The anime_auto backend asks the anime libraries, and each id carries its library's
        // prefix.
        val anime = runBlocking { NightMediaRepository.browse(context, NightQuery(query = "Лунный"), backend = "anime_auto") }
        assertEquals(setOf("aniliberty:9001", "animevost:3301"), anime.movies.map { it.id }.toSet())
    }

    @Test
    fun sectionPagesFollowOneAnother() {
        val first = runBlocking { NightMediaRepository.browse(context, NightQuery("Фильмы", page = 1)) }
        val second = runBlocking { NightMediaRepository.browse(context, NightQuery("Фильмы", page = 2)) }
        assertTrue(first.hasMore)
        assertFalse(second.hasMore)
        // Page 1 of Фильмы holds 18 films and reports more, page 2 holds 5 and reports none. No
        // film appears on both pages, and none has a cartoon or anime genre.
        assertEquals(18, first.movies.size)
        assertEquals(5, second.movies.size)
        assertTrue(first.movies.none { it in second.movies || "мульт" in it.genres.lowercase() || "аниме" in it.genres.lowercase() })
    }

    @Test
    fun streamsResolveThroughTheSourcesInTurn() = runBlocking {
        val store = CinemaStore(context)
        // CDNVideoHub doesn't carry this film, so Collaps answers alone.
        val collapsOnly = CinemaRepository.resolveAuto(store.sources(), film("Город под водой"))
        assertTrue(collapsOnly.streams.isNotEmpty() && collapsOnly.streams.all { it.label.startsWith("Collaps") })
        // With only Collaps answering, the tallest stream is 1080.
        assertEquals(1080, collapsOnly.streams.maxOf { it.height })
        val both = CinemaRepository.resolveAuto(store.sources(), film("Северный ветер"))
        // The part of the label before " ·" names the source. Both sources answer here, and the
        // best stream reaches 2160.
        assertEquals(setOf("CDNVideoHub", "Collaps"), both.streams.map { it.label.substringBefore(" ·") }.toSet())
        assertEquals(2160, both.streams.maxOf { it.height })
        val anime = NightMediaRepository.browse(context, NightQuery(query = "Лунный"), backend = "anime_auto").movies
        // resolve asks one source picked by type instead of running through them in turn.
        val liberty = CinemaRepository.resolve(store.sources().first { it.type == "aniliberty" }, anime.first { it.sourceId == "aniliberty" })
        // Three episodes, counted after removing repeats.
        assertEquals(listOf(1, 2, 3), liberty.streams.map { it.episode }.distinct())
        val vost = CinemaRepository.resolve(store.sources().first { it.type == "animevost" }, anime.first { it.sourceId == AnimeVostCinemaSource.id })
        assertEquals(6, vost.streams.size)
    }

    @Test
    fun identityComesFromImdbSuggestionsOrWikidata() = runBlocking {
        val lighthouse = film("Последний маяк")
        assertEquals("", lighthouse.imdbId)
        // The card has no IMDb id of its own; details plus the IMDb lookup give tt1000103.
        assertEquals("tt1000103", CinemaImdbIdentity.resolve(NightMediaRepository.details(lighthouse)).imdbId)
        val shift = film("Ночная смена")
        // A film IMDb does not match comes back equal to the input, and the Kinopoisk id then
        // comes from the resolver.
        assertEquals(shift, CinemaImdbIdentity.resolve(shift))
        assertEquals("5104", CinemaIdentityResolver.resolve(context, shift).kinopoiskId)
    }

    @Test
    fun availabilityReportsWhatCanBePlayed() = runBlocking {
        val wind = CinemaAvailability.check(context, film("Северный ветер"))
        assertEquals(CinemaAvailabilityState.AVAILABLE, wind.state)
        // The message is also the assertion's failure text, so a miss shows what the check
        // reported.
        assertTrue(wind.message, wind.message.contains("4K"))
        // Neither the card nor IMDb gives an id: Wikidata's Kinopoisk id lets the players answer.
        val shift = CinemaAvailability.check(context, film("Ночная смена"))
        assertEquals(CinemaAvailabilityState.AVAILABLE, shift.state)
        assertEquals("5104", shift.movie.kinopoiskId)
        // A title the stub does not know ends as NO_MATCH.
        val unknown = CinemaAvailability.check(context, CinemaMovie("night:movie:x", "native_auto", "Неизвестный фильм", year = "2020"))
        assertEquals(CinemaAvailabilityState.NO_MATCH, unknown.state)
    }

    @Test
    fun playbackHistoryAndShelfAreSavedAndRead() {
        val store = CinemaStore(context)
        val movie = film("Тихая гавань")
        val stream = runBlocking { CinemaRepository.resolveAuto(store.sources(), movie) }.streams.first()
        // Saves 600_000 ms of a 5_400_000 ms film, roughly the first ninth.
        store.save(movie, stream, position = 600_000, watched = true, duration = 5_400_000)
        assertEquals(listOf(movie.id), store.history().map { it.id })
        assertEquals(600_000, store.position(movie, stream))
        assertEquals(stream.translation, store.lastTranslation(movie))
        val resume = CinemaPlaybackHistory.unfinished(context)!!
        assertEquals(movie.id, resume.getString("a4_native_id"))
        // The resume record holds seconds, so 600_000 ms reads back as 600.0.
        assertEquals(600.0, resume.getDouble("a4_position"), 0.0)
        // At 5_300_000 ms, 100 seconds from the end, the film no longer counts as unfinished.
        store.save(movie, stream, position = 5_300_000, watched = true, duration = 5_400_000)
        assertNull(CinemaPlaybackHistory.unfinished(context))
        CinemaShelf.write(context, ViewerKind.ADULT, listOf(sourceCatalogueCard(movie)))
        val shelf = CinemaShelf.read(context, ViewerKind.ADULT)
        // The shelf card built by sourceCatalogueCard keeps the movie under a4_movie.
        assertEquals(listOf("Тихая гавань"), shelf.map { it.getJSONObject("a4_movie").getString("title") })
    }

    @Test
    fun customSourceFileIsImportedAndListed() = runBlocking {
        val file = File(context.cacheDir, "my.json").apply {
            // The first movie gives quality as the text 720p; the second gives height, season and
            // episode as numbers.
            writeText("""{"movies":[{"title":"Домашнее видео","year":"2024","streams":[{"url":"https://example.org/home.mp4","quality":"720p"}]},""" +
                """{"title":"Отпуск","streams":[{"url":"https://example.org/trip.m3u8","height":1080,"season":1,"episode":2}]}]}""")
        }
        val message = mutableStateOf("")
        val store = CinemaStore(context)
        // Imported under the name Семейное with type json; the message reports the result.
        addCinemaFile(context, Uri.fromFile(file), store, mutableStateOf("Семейное"), mutableStateOf("json"), message)
        assertEquals("Файл добавлен", message.value)
        val source = store.sources().single { it.name == "Семейное" }
        // The custom backend is addressed by the new source's id.
        val page = NightMediaRepository.browse(context, NightQuery(), backend = "custom:${source.id}")
        assertEquals(listOf("Домашнее видео", "Отпуск"), page.movies.map { it.title })
        val trip = CinemaRepository.resolve(source, page.movies[1])
        assertEquals("tv", trip.contentType)
        // Season and episode make the second movie a series, its one stream keeping height 1080
        // and episode 2.
        assertEquals(listOf(1080 to 2), trip.streams.map { it.height to it.episode })
        // The 720p quality text becomes height 720.
        assertEquals(720, CinemaRepository.resolve(source, page.movies[0]).streams.single().height)
        // An MSX list's action prefix may come in capitals; the stream keeps only the address.
        val msx = CinemaRepository.parse(source.copy(type = "msx"), """{"items":[{"title":"Клип","action":"VIDEO:https://example.org/clip.mp4"}]}""")
        assertEquals("https://example.org/clip.mp4", msx.single().streams.single().url)
    }

    @Test
    fun catalogueAndPagingRules() {
        // A page of the add-on's size means more; an empty metas array is a page, unusable cards are a format error.
        val card = JSONObject().put("id", "tt1234567").put("type", "movie").put("name", "Фильм")
        // Twenty copies of the card with ids tt1234510 to tt1234529, one full page.
        val full = """{"metas":[${List(20) { JSONObject(card.toString()).put("id", "tt12345${10 + it}") }.joinToString(",")}]}"""
        assertTrue(NightCatalogCore.parse(full, "tmdb", "movie").hasMore)
        // The same twenty cards mean more pages for tmdb but not for cinemeta.
        assertFalse(NightCatalogCore.parse(full, "cinemeta", "movie").hasMore)
        assertTrue(NightCatalogCore.parse("""{"metas":[]}""", "tmdb", "movie").movies.isEmpty())
        // A meta without a type cannot be used and throws; non-JSON throws as well.
        assertThrows(CinemaContentException::class.java) { NightCatalogCore.parse("""{"metas":[{"id":"x1","name":"Нет"}]}""", "tmdb", "movie") }
        assertThrows(CinemaContentException::class.java) { NightCatalogCore.parse("<html>", "tmdb", "movie") }
        // Paging stops after three empty pages, loads at once under 12 items, and never for local lists.
        assertTrue(cinemaShouldAppend(false, false, false, false, true, false, 2, 11, false))
        assertFalse(cinemaShouldAppend(false, false, false, false, true, false, 3, 11, true))
        assertFalse(cinemaShouldAppend(false, false, false, false, true, false, 0, 30, false))
        assertFalse(cinemaShouldAppend(false, false, true, false, true, false, 0, 0, true))
        // Keyed by first letter, b2 duplicates b and is dropped; earlier items and their order
        // stay.
        assertEquals(listOf("a1", "b", "c"), cinemaAppendDistinct(listOf("a1", "b"), listOf("b2", "c"), { it.take(1) }))
        // Series searches keep their title; an empty search stays a plain catalogue search.
        assertEquals("SERIES" to "дом на холме", cinemaSearchIntent("Сериалы дом на холме").let { it.kind to it.query })
        assertEquals("CATALOG" to "", cinemaSearchIntent("").let { it.kind to it.query })
        // A certificate refused in the handshake is told as a secure-connection error.
        val handshake = SSLHandshakeException("PKIX path building failed").apply { initCause(CertificateException("untrusted")) }
        assertEquals("Каталог сейчас не загрузился. Причина: ошибка защищённого соединения.",
            cinemaLoadMessage(false, true, listOf(cinemaFailureLabel(handshake))))
    }

    @Test
    fun identityLookupsMoveOnOnlyAfterNotFound() = runBlocking {
        val tried = mutableListOf<String>()
        // A 404 from kp moves on to imdb, whose fetch returns its own name.
        assertEquals("imdb", cinemaFetchIdentity(listOf("kp", "imdb")) { tried += it; if (it == "kp") throw CinemaHttpException(404) else it })
        tried.clear()
        val error = assertThrows(CinemaHttpException::class.java) {
            runBlocking { cinemaFetchIdentity(listOf("kp", "imdb")) { tried += it; throw CinemaHttpException(503) } }
        }
        // A 503 is not a miss: it is rethrown at once, and only kp was tried.
        assertEquals(503 to listOf("kp"), error.status to tried)
    }
}
