/*
 * Tests playlist import, refresh, rename and removal, the channel library's favourites, recents
 * and locks, guide downloads, catch-up address building and XMLTV time parsing. Before each test
 * an HttpServer starts on this machine and serves whatever bytes the served map holds for a path.
 * Each test therefore puts its playlist or guide there first and then calls the code with an
 * address under base. PlaylistStore, ChannelLibrary and EpgHub are read back after each step,
 * which checks that a playlist change reaches its guide source and its library entries.
 */
package tv.aldaria.foundation

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.aldaria.foundation.iptv.CatchupUrl
import tv.aldaria.foundation.iptv.EpgProgram
import tv.aldaria.foundation.iptv.XmltvTime
import tv.aldaria.foundation.ui.ChannelEntry
import tv.aldaria.foundation.ui.ChannelLibrary
import tv.aldaria.foundation.ui.EpgHub
import tv.aldaria.foundation.ui.M3uChannel
import tv.aldaria.foundation.ui.M3uPlaylist
import tv.aldaria.foundation.ui.PlaylistStore
import tv.aldaria.foundation.ui.addPlaylist
import tv.aldaria.foundation.ui.playlistPickResult
import tv.aldaria.foundation.ui.removePlaylistFromList

@RunWith(RobolectricTestRunner::class)
class IptvDataTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Tests write to this map while the server's threads read it, hence a concurrent map; a path
     * with no entry yields null from the lambda.
     */
    private val served = ConcurrentHashMap<String, ByteArray>()
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun serve() {
        server = localServer { served[it] }
        // Built from the bound address and port, so every served address in these tests starts
        // with base.
        base = "http://${server.address.address.hostAddress}:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Gives an #EXTM3U header whose url-tvg points at the guide, followed by the channel entries
     * one per line.
     */
    private fun playlist(vararg channels: String, guide: String = "$base/guide.xml") =
        "#EXTM3U url-tvg=\"$guide\"\n" + channels.joinToString("\n")

    private val news = "#EXTINF:-1 tvg-id=\"news\" group-title=\"Новости\",Новости 24\nhttp://tv.example/news.m3u8"
    /**
     * Its stream address is relative and only becomes usable once resolved against the playlist's
     * own address.
     */
    private val film = "#EXTINF:-1 group-title=\"Кино\",Кино HD\nfilm.m3u8"
    private val sport = "#EXTINF:-1 group-title=\"Спорт\",Спорт\nhttp://tv.example/sport.m3u8"

    @Test
    fun addsPlaylistsFromAFileAndAnAddress() = runBlocking {
        val store = PlaylistStore(context)
        val file = File(context.cacheDir, "list.m3u").apply { writeText(playlist(news, sport)) }
        val fromFile = playlistPickResult(context, Uri.fromFile(file), store).getOrThrow()
        // The id is generated, so it is taken from the result; the name is the file name without
        // .m3u, and news and sport give two channels in two groups.
        assertEquals(listOf(M3uPlaylist(fromFile[0].id, "list", 2, 2)), fromFile)

        served["/tv.m3u"] = playlist(news, film, "#EXTINF:-1 group-title=\"Кино\",Ещё кино\nhttp://tv.example/more.m3u8").toByteArray()
        // The address is padded with spaces, which the call must trim before downloading.
        val listed = addPlaylist(store, mutableStateOf("Дом"), mutableStateOf(" $base/tv.m3u ")).getOrThrow()
        val added = listed.single { it.name == "Дом" }
        // news, film and the second Кино entry give three channels; Новости and Кино give two
        // groups.
        assertEquals(3, added.channelCount)
        assertEquals(2, added.groupCount)
        // A relative stream address resolves against the playlist's address; url-tvg becomes an EPG source.
        assertEquals("$base/film.m3u8", store.data(added.id).channels[1].url)
        assertTrue(EpgHub.sources.value.single { it.url == "$base/guide.xml" }.owners.contains(added.id))

        served["/empty.m3u"] = "#EXTM3U\n#EXTINF:-1,Без адреса\n".toByteArray()
        // An #EXTINF with no address line leaves the list without channels, so the add fails.
        val empty = addPlaylist(store, mutableStateOf(""), mutableStateOf("$base/empty.m3u"))
        assertEquals("В плейлисте нет каналов", empty.exceptionOrNull()?.message)
        // The failed add stored nothing, leaving only the file playlist and Дом.
        assertEquals(2, store.all().size)
    }

    @Test
    fun refreshesRenamesAndDeletesAPlaylist() = runBlocking {
        val store = PlaylistStore(context)
        served["/tv.m3u"] = playlist(news).toByteArray()
        val first = addPlaylist(store, mutableStateOf("Дом"), mutableStateOf("$base/tv.m3u")).getOrThrow().single()
        val library = ChannelLibrary(context)
        // The entry is added to the global list and marked watched, so the later rename and
        // removal have library data to update.
        val entry = store.entries(first.id, first.name).single()
        library.addGlobal(entry)
        library.watched(entry)

        served["/tv.m3u"] = playlist(news, sport, guide = "$base/other.xml").toByteArray()
        // The new body adds sport and points url-tvg at other.xml.
        val (refreshed, data) = store.refresh(first.id)
        assertEquals(2, refreshed.channelCount)
        assertEquals(2, data.channels.size)
        // Only the new guide source is left; the one from the first download is gone.
        assertEquals(listOf("$base/other.xml"), EpgHub.sources.value.map { it.url })

        store.rename(first.id, "Кухня")
        assertEquals("Кухня", store.all().single().name)
        assertEquals("Кухня", library.global().single().playlistName)

        val playlists = mutableStateOf(store.all())
        val pending = mutableStateOf<M3uPlaylist?>(playlists.value.single())
        // Removal must clear the on-screen list and the pending choice as well as the store, the
        // library's lists and the guide sources the playlist owned.
        removePlaylistFromList(store, playlists.value.single(), playlists, pending)
        assertTrue(playlists.value.isEmpty() && pending.value == null && store.all().isEmpty())
        assertTrue(library.global().isEmpty() && library.recent().isEmpty())
        assertTrue(EpgHub.sources.value.isEmpty())
    }

    @Test
    fun downloadsPlainAndGzipGuidesAndReadsNowAndNext() {
        // Programme times are offsets from this instant: the current one runs from 30 minutes
        // before it to 30 minutes after, and the next from +30 to +90 minutes.
        val now = System.currentTimeMillis()
        fun guide(id: String, name: String) = """<?xml version="1.0" encoding="UTF-8"?>
            <tv><channel id="$id"><display-name>$name</display-name><icon src="http://logo.example/$id.png"/></channel>
            <programme channel="$id" start="${stamp(now - 1_800_000)}" stop="${stamp(now + 1_800_000)}"><title>Сейчас $name</title></programme>
            <programme channel="$id" start="${stamp(now + 1_800_000)}" stop="${stamp(now + 5_400_000)}"><title>Потом $name</title></programme>
            </tv>""".toByteArray()
        served["/plain.xml"] = guide("first", "Первый")
        served["/packed.xml.gz"] = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(guide("second", "Второй")) } }.toByteArray()
        listOf("$base/plain.xml", "$base/packed.xml.gz").forEach { url ->
            EpgHub.add(context, url)
            // Each source is added and awaited in turn, for up to 20 seconds, until its status is
            // Готов.
            assertTrue(waitFor(20_000) { EpgHub.sources.value.firstOrNull { it.url == url }?.status == "Готов" })
        }
        // The first by its tvg-id, the second by its name.
        val first = EpgHub.view(context, ChannelEntry("p", "P", M3uChannel("1", "http://tv.example/1", tvgId = "FIRST")))
        val second = EpgHub.view(context, ChannelEntry("p", "P", M3uChannel("Второй HD", "http://tv.example/2")))
        assertEquals("Сейчас Первый" to "Потом Первый", first.current?.title to first.next?.title)
        assertEquals("http://logo.example/first.png", first.logo)
        assertEquals("Сейчас Второй" to "Потом Второй", second.current?.title to second.next?.title)
        // stamp writes whole seconds, so the start loses now's milliseconds: with now =
        // 1_700_000_000_123, the next programme starts at 1_700_001_800_000.
        assertEquals(now / 1000 * 1000 + 1_800_000, second.next?.startTime)
    }

    @Test
    fun keepsFavouritesRecentChannelsAndLocks() {
        val library = ChannelLibrary(context)
        // Builds 32 channels in playlist p, with odd numbers in Нечет and even ones in Чёт, so
        // entries[0] is Канал 1 in Нечет.
        val entries = (1..32).map { ChannelEntry("p", "P", M3uChannel("Канал $it", "http://tv.example/$it", group = if (it % 2 == 0) "Чёт" else "Нечет")) }
        // Toggling entries[1] twice removes it again, so only entries[0] stays a favourite.
        library.toggleFavorite(entries[0]); library.toggleFavorite(entries[1]); library.toggleFavorite(entries[1])
        assertEquals(setOf(entries[0].key), library.favoriteKeys())

        library.addGlobal(entries[0])
        val sameName = ChannelEntry("q", "Q", M3uChannel("канал 1", "http://other.example/1"))
        // The name matches entries[0] even though its case, playlist and address differ.
        assertEquals(entries[0], library.duplicate(sameName))
        library.addGlobal(sameName)
        // A fresh library reads what was stored, and the duplicate has replaced entries[0] rather
        // than joining it.
        assertEquals(listOf(sameName), ChannelLibrary(context).global())

        entries.forEach(library::watched)
        library.watched(entries[5])
        val recent = ChannelLibrary(context).recent()
        // 33 watches of 32 channels leave 30 entries, so the list is capped and a repeat is not
        // stored twice; the re-watched entries[5] comes ahead of the last new one.
        assertEquals(30, recent.size)
        assertEquals(listOf(entries[5], entries[31]), recent.take(2))

        library.toggleLock(entries[2])
        library.toggleFolderLock("p", "Чёт")
        // entries[2] is locked on its own and entries[3] through the Чёт folder, while entries[4]
        // sits in Нечет, which stays unlocked.
        assertEquals(listOf(true, true, false), listOf(entries[2], entries[3], entries[4]).map(library::locked))
        // A folder lock with no group covers the whole playlist.
        library.toggleFolderLock("p")
        assertTrue(library.locked(entries[4]))
        // Locks are in place, but no PIN is set yet, so enabled stays false until setPin.
        assertFalse(library.enabled())
        library.setPin("2468")
        assertTrue(library.enabled() && library.verify("2468") && !library.verify("1357"))
    }

    @Test
    fun catchUpAddressesFollowThePlaylistsDeclaration() {
        // The clock is fixed; past runs from two hours to one hour before it, so its start is
        // 1_699_992_800 seconds and its length is 3600 seconds.
        val now = 1_700_000_000_000L
        val past = EpgProgram("c", "Передача", "", now - 7_200_000, now - 3_600_000)
        val start = past.startTime / 1000
        fun url(catchup: String, source: String = "", stream: String = "http://tv.example/live/ch.m3u8?token=1", days: Int = 0) =
            CatchupUrl.create(M3uChannel("К", stream, catchup = catchup, catchupSource = source, catchupDays = days), past, now)
        // shift adds utc and lutc to the stream address, joined with & because the address already
        // has a query.
        assertEquals("http://tv.example/live/ch.m3u8?token=1&utc=$start&lutc=${now / 1000}", url("shift"))
        // {duration:60} divides the 3600-second length by 60, giving 60.
        assertEquals("http://arch.example/ch/$start/60.m3u8", url("default", "http://arch.example/ch/{utc}/{duration:60}.m3u8"))
        // append adds the source to the stream's path ahead of its query, with ${start} and
        // {duration} given in seconds.
        assertEquals("http://tv.example/live/ch.m3u8/archive-$start-3600?token=1", url("append", "/archive-\${start}-{duration}"))
        // A relative source resolves against the stream's directory and keeps the stream's query.
        assertEquals("http://tv.example/live/archive-$start.m3u8?token=1", url("default", "archive-{utc}.m3u8"))
        assertNull(url(""))
        // A placeholder the builder does not handle gives null.
        assertNull(url("default", "http://arch.example/{offset:0}"))
        // A programme that has not started yet has no archive.
        assertNull(CatchupUrl.create(M3uChannel("К", "http://a/b", catchup = "shift"), past.copy(startTime = now + 60_000, endTime = now + 120_000), now))
        // rtsp and udp streams give null; only the http addresses above get archive addresses.
        assertNull(url("shift", stream = "rtsp://tv.example/ch"))
        assertNull(url("default", "archive-{utc}.m3u8", stream = "udp://239.0.0.1:1234"))
        // With catchupDays = 1, a programme two days back falls outside the window.
        assertNull(CatchupUrl.create(M3uChannel("К", "http://a/b", catchup = "shift", catchupDays = 1), past.copy(startTime = now - 2 * 86_400_000L), now))
    }

    @Test
    fun xmltvTimesAreReadStrictly() {
        val utc = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val noon = utc.parse("20240301120000")!!.time
        // Offsets with or without a space or colon, Z and a missing zone are all accepted; a
        // missing zone counts as UTC.
        assertEquals(noon, XmltvTime.parse("20240301120000 +0000"))
        assertEquals(noon, XmltvTime.parse("202403011200 Z"))
        assertEquals(noon, XmltvTime.parse("20240301120000"))
        // +0130 means local time 90 minutes ahead of UTC, so 5_400_000 ms is subtracted; -01:30
        // adds the same amount.
        assertEquals(noon - 5_400_000, XmltvTime.parse("20240301120000 +0130"))
        assertEquals(noon + 5_400_000, XmltvTime.parse("20240301120000-01:30"))
        // Each malformed value gives 0: too few digits, month 13, 60 offset minutes, a two-digit
        // offset, a zone name, and Z with trailing text. The value itself serves as the failure
        // message.
        listOf(null, "", "2024030112", "20241301120000 +0000", "20240301120000 +0160", "20240301120000 +01", "20240301120000 UTC", "20240301120000 Z1")
            .forEach { assertEquals(it, 0L, XmltvTime.parse(it)) }
    }

    /**
     * Formats Moscow time with its numeric offset, so parsing must apply the offset to get back
     * the original instant.
     */
    private fun stamp(ms: Long) = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("Europe/Moscow") }.format(Date(ms))
}
