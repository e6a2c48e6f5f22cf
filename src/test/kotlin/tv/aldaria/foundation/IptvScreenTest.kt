/*
 * Drives the IPTV section's composable in Robolectric at 1280x720 dp against a local HTTP server:
 * the lambda given to localServer returns the XMLTV guide for a path ending in .xml and the M3U
 * playlist for any other path. Each test either adds a playlist through the UI or seeds one
 * straight into PlaylistStore. It then clicks by visible text, presses remote keys and checks both
 * the screen and what the UI wrote to PlaylistStore, BrowseLayout and ChannelLibrary. The server
 * is built before each test and stopped after it, and playlist() reads the mutable `extra` flag on
 * every request.
 */
package tv.aldaria.foundation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent as NativeKeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.aldaria.foundation.ui.A4IptvScreen
import tv.aldaria.foundation.ui.ALL_CATEGORY
import tv.aldaria.foundation.ui.BrowseLayout
import tv.aldaria.foundation.ui.ChannelLibrary
import tv.aldaria.foundation.ui.PlaylistStore
import tv.aldaria.foundation.ui.YulaInput

/** Playlists and an XMLTV guide are served on this machine; the TV section is driven as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class IptvScreenTest {
    /**
     * An Android compose rule hosts a real ComponentActivity, so shadowOf(rule.activity) can catch
     * the document picker and send back its result.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    /**
     * playlist() reads this on each call, so setting it after seeding changes only the next
     * download: the stored copy keeps three channels while a refresh gets four.
     */
    private var extra = false

    /**
     * Built from the bound socket address and port, so it is valid only once start() has created
     * the server.
     */
    private val base get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    /**
     * Three channels in two group-titles, which is where "3 канала · групп: 2" comes from. Only
     * the first has tvg-id "one", which matches the guide's channel, and a catchup attribute,
     * hence "1 из 3" in the archive line.
     */
    private fun playlist() = buildString {
        appendLine("#EXTM3U url-tvg=\"$base/epg.xml\"")
        appendLine("#EXTINF:-1 tvg-id=\"one\" group-title=\"Новости\" catchup=\"shift\",Первый тест")
        appendLine("$base/one.m3u8")
        appendLine("#EXTINF:-1 group-title=\"Новости\",Второй тест")
        appendLine("$base/two.m3u8")
        appendLine("#EXTINF:-1 group-title=\"Спорт\",Спорт тест")
        appendLine("$base/three.m3u8")
        // One appendLine with an embedded newline writes the EXTINF and URL lines of a fourth
        // channel in the "Спорт" group, so the group count stays at 2.
        if (extra) appendLine("#EXTINF:-1 group-title=\"Спорт\",Четвёртый тест\n$base/four.m3u8")
    }

    private fun guide(): String {
        // XMLTV timestamps in UTC, "yyyyMMddHHmmss +0000".
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        // The programme runs from 1,800,000 ms (30 minutes) before now to 30 minutes after, so it
        // is the current one whenever the test reads the guide.
        return """<?xml version="1.0" encoding="UTF-8"?><tv><channel id="one"><display-name>Первый тест</display-name></channel>
            <programme channel="one" start="${format.format(Date(now - 1_800_000))}" stop="${format.format(Date(now + 1_800_000))}"><title>Утренние новости</title></programme></tv>"""
    }

    @Before
    fun start() {
        // Any non-.xml path gets the playlist, so "/list.m3u", "/more.m3u" and the stream URLs all
        // return the same text.
        server = localServer { path -> (if (path.endsWith(".xml")) guide() else playlist()).toByteArray() }
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Stores the playlist under a name and source URL without the add dialog. The returned id is
     * the key BrowseLayout uses.
     */
    private fun seed(): String = PlaylistStore(context).add("Мой ТВ", playlist(), "$base/list.m3u").id

    /**
     * Polls the semantics tree until some node carries the text, and fails after `millis` (15 s by
     * default). Substring matching is for labels that wrap the text in a longer line.
     */
    private fun waitText(text: String, millis: Long = 15_000, substring: Boolean = false) =
        rule.waitUntil(millis) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The last match is clicked so that a label present both on the screen and in a dialog above
     * it reaches the dialog's copy, as with the two "Удалить" clicks.
     */
    private fun click(text: String) {
        waitText(text)
        rule.onAllNodesWithText(text).onLast().performClick()
        rule.waitForIdle()
    }

    /** Fills an A4TextInput: its keyboard dialog takes the text as if typed on the paired phone. */
    private fun type(label: String, text: String) {
        click(label)
        // The keyboard dialog sets YulaInput.handler once it is open. Waiting for it makes sure
        // the text goes to this field's dialog, and it is called on the UI thread because it
        // changes compose state.
        rule.waitUntil(5_000) { YulaInput.handler != null }
        rule.runOnUiThread { YulaInput.handler!!(text) }
        click("Готово")
    }

    /**
     * A full press: key down and then key up, both sent to the root node.
     */
    private fun key(code: Int) {
        rule.onRoot().performKeyPress(KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_DOWN, code)))
        rule.onRoot().performKeyPress(KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_UP, code)))
        rule.waitForIdle()
    }

    private fun SemanticsNodeInteractionsProvider.gone(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    @Test
    fun addPlaylistByUrlThenBrowseCategoriesAndChannelsWithGuide() {
        rule.setContent { A4IptvScreen(onBack = {}) }
        click("Добавить плейлист")
        type("Название", "Мой ТВ")
        type("Адрес M3U (http/https)", "$base/list.m3u")
        click("Добавить")
        // Shown only after the URL is fetched from the server and parsed: three entries in two
        // groups.
        waitText("3 канала · групп: 2")
        click("Мой ТВ")
        // A category name on screen means the playlist has opened to its category list.
        waitText("Спорт")
        click("Новости")
        waitText("Второй тест")
        // The playlist names its guide; it is downloaded, indexed and shown on the tile.
        waitText("Утренние новости", 30_000, substring = true)
    }

    @Test
    fun addPlaylistFromLocalFile() {
        val file = File(context.cacheDir, "local.m3u").apply { writeText(playlist()) }
        rule.setContent { A4IptvScreen(onBack = {}) }
        click("Добавить плейлист")
        click("Файл с устройства")
        // Robolectric records the ACTION_OPEN_DOCUMENT launch instead of showing a picker;
        // receiveResult hands back a file URI as the user's choice.
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitText("local")
        // The stored playlist takes its name from the file name without ".m3u".
        assertEquals(listOf("local"), PlaylistStore(context).all().map { it.name })
    }

    @Test
    fun refreshRenameAndDeletePlaylist() {
        seed()
        rule.setContent { A4IptvScreen(onBack = {}) }
        click("Меню")
        // Only the first channel declares catchup, hence 1 of 3.
        waitText("Архив объявлен в плейлисте: 1 из 3 каналов", substring = true)
        // Set before "Обновить", so the refresh downloads the four-channel playlist from the
        // stored source URL.
        extra = true
        click("Обновить")
        waitText("4 канала · групп: 2")
        click("Меню")
        click("Переименовать")
        // The rename field is labelled with the playlist's current name.
        type("Мой ТВ", "Дом")
        click("Сохранить")
        waitText("Дом")
        click("Меню")
        // The first click opens a confirmation and the second confirms it through the last match.
        click("Удалить")
        click("Удалить")
        rule.waitUntil(5_000) { rule.gone("Дом") }
        assertTrue(PlaylistStore(context).all().isEmpty())
    }

    @Test
    fun moveCategoryAndHideAnother() {
        val id = seed()
        rule.setContent { A4IptvScreen(onBack = {}) }
        click("Мой ТВ")
        waitText("Все каналы")
        click("Изменить")
        click("Переместить")
        // "Все каналы" is the tile being moved. One step right then ENTER drops it after
        // "Новости", which gives the order asserted below.
        key(NativeKeyEvent.KEYCODE_DPAD_RIGHT)
        key(NativeKeyEvent.KEYCODE_ENTER)
        // The stored order is applied to the given names, with each name acting as its own key.
        val order = BrowseLayout(context).ordered(id, listOf(ALL_CATEGORY, "Новости", "Спорт")) { it }
        assertEquals(listOf("Новости", ALL_CATEGORY, "Спорт"), order)
        // After the move, one step right reaches "Спорт", which the hide that follows removes.
        key(NativeKeyEvent.KEYCODE_DPAD_RIGHT)
        click("Изменить")
        click("Скрыть раздел")
        rule.waitUntil(5_000) { rule.gone("Спорт") }
        assertTrue(BrowseLayout(context).deletedCategory(id, "Спорт"))
    }

    @Test
    fun favouriteAndGlobalFavouriteBecomeCategories() {
        seed()
        // A second playlist with the same channels but no source URL, so the same channel exists
        // under two playlists.
        PlaylistStore(context).add("Второй ТВ", playlist())
        rule.setContent { A4IptvScreen(onBack = {}) }
        click("Мой ТВ")
        click("Новости")
        waitText("Первый тест")
        click("Изменить")
        click("В избранное")
        click("Изменить")
        click("В глобальное избранное")
        click("Назад")
        // Favourite and global favourite each show up as their own category.
        waitText("Избранное")
        waitText("Глобальное")
        val library = ChannelLibrary(context)
        assertEquals(1, library.favoriteKeys().size)
        // The same channel of another playlist replaces the global one only when the user says so.
        click("Назад")
        click("Второй ТВ")
        click("Новости")
        click("Изменить")
        click("В глобальное избранное")
        // "Заменить" confirms that the second playlist's copy takes the global slot.
        click("Заменить")
        // One global entry, now from "Второй ТВ", so the replacement did not add a second entry.
        assertEquals(listOf("Первый тест" to "Второй ТВ"), library.global().map { it.channel.name to it.playlistName })
    }

    @Test
    fun lockedChannelAsksForThePin() {
        seed()
        rule.setContent { A4IptvScreen(onBack = {}) }
        click("Мой ТВ")
        click("Новости")
        click("Изменить")
        click("Заблокировать")
        // No PIN yet: locking asks to create one, twice.
        repeat(2) {
            // Each pass types the new PIN and confirms it: the first sets it and the second
            // repeats it.
            rule.onAllNodesWithText("PIN").onLast().performTextInput("1234")
            click("OK")
        }
        val library = ChannelLibrary(context)
        // Waits until the PIN is saved and locking is on before the locked channel is opened.
        rule.waitUntil(5_000) { library.hasPin() && library.enabled() }
        click("Первый тест")
        rule.onAllNodesWithText("PIN").onLast().performTextInput("0000")
        click("OK")
        // A wrong PIN keeps the dialog open with an error, so a second try goes to the same field.
        waitText("Неверный PIN")
        rule.onAllNodesWithText("PIN").onLast().performTextInput("1234")
        click("OK")
        // The player replaced the browser.
        rule.waitUntil(10_000) { rule.gone("Второй тест") }
    }

    @Test
    fun searchFindsAChannelByKeyboard() {
        seed()
        rule.setContent { A4IptvScreen(onBack = {}, searchOnly = true) }
        waitText("Поиск каналов")
        // The on-screen keyboard is used; only "Первый тест" contains these letters in this order.
        listOf("П", "Е", "Р").forEach { click(it) }
        waitText("Найдено: 1")
        waitText("Первый тест")
    }

    @Test
    fun searchTakesDigitsFromTheRemote() {
        seed()
        // A second playlist whose only channel, "Москва 24", has a digit in its name, with no
        // group-title.
        PlaylistStore(context).add("Ещё", "#EXTM3U\n#EXTINF:-1,Москва 24\n$base/m.m3u8\n", "$base/more.m3u")
        rule.setContent { A4IptvScreen(onBack = {}, searchOnly = true) }
        waitText("Поиск каналов")
        // The dialog is a window of its own: the keys go to its root.
        for (code in listOf(NativeKeyEvent.KEYCODE_2, NativeKeyEvent.KEYCODE_4)) for (action in listOf(NativeKeyEvent.ACTION_DOWN, NativeKeyEvent.ACTION_UP)) {
            rule.onAllNodes(isRoot()).onLast().performKeyPress(KeyEvent(NativeKeyEvent(action, code)))
        }
        // "24" on screen is the typed query, and the only seeded name containing it is "Москва
        // 24".
        waitText("24")
        waitText("Найдено: 1")
        waitText("Москва 24")
    }

    @Test
    fun lastWatchedChannelOpensInThePlayer() {
        val id = seed()
        // The first entry PlaylistStore returns for the seeded id is recorded as watched before
        // the screen opens.
        ChannelLibrary(context).watched(PlaylistStore(context).entries(id, "Мой ТВ").first())
        rule.setContent { A4IptvScreen(onBack = {}, lastOnly = true) }
        // With lastOnly the screen opens that channel, whose name appears inside a longer label.
        waitText("Первый тест", substring = true)
    }
}
