/*
 * ChildCinema keeps the parent-approved cartoon list in private shared preferences as a JSON array
 * of at most 200 cards. It also stores a salted SHA-256 hash of a separate anime code. Each
 * approve or remove increments `revision`, and both screens collect it to recompute their lists.
 * On the parent side, ChildCinemaManager searches the catalogue, keeps only eligible cards, lets
 * the parent choose an age and a section, and then calls approve. On the child side,
 * ChildCinemaScreen lists approved cards by section, asks for the anime code before showing ANIME,
 * and asks for a PIN before opening a card.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.foundation.lazy.LazyItemScope

object ChildCinema {
    /**
     * Changes after every approve and remove, but not after setAnimePin. Composables pass it to
     * remember so their lists reload from preferences.
     */
    val revision = MutableStateFlow(0)

    private fun prefs(c: Context) = c.getSharedPreferences("a4_child_cinema", Context.MODE_PRIVATE)

    /**
     * Identity used for dedupe, lookup and list keys. A card with id "42" and no source gives
     * "tmdb:42:movie", and the same card with a "name" field gives "tmdb:42:tv".
     */
    fun key(card: JSONObject): String =
        "${card.optString("source", "tmdb")}:${card.optString("id")}:${if (card.has("name")) "tv" else "movie"}"

    /**
     * A card passes only if it has a genre_ids array, a positive numeric id, a source of tmdb (or
     * none), and adult explicitly false. A missing adult flag counts as true, so such a card is
     * rejected. Genre 16 must be present and 27 absent: [16,10751] passes, while [16,27] fails.
     */
    fun eligible(card: JSONObject): Boolean {
        val genres = card.optJSONArray("genre_ids") ?: return false
        val tmdbMovie = card.optString("id").toLongOrNull()?.takeIf { it > 0L } != null &&
            card.optString("source", "tmdb") == "tmdb" && !card.optBoolean("adult", true)
        return tmdbMovie && (0 until genres.length()).any { genres.optInt(it) == 16 } &&
            (0 until genres.length()).none { genres.optInt(it) == 27 }
    }

    /**
     * Reads at most 200 entries and skips non-objects. Each stored card is checked again: it must
     * be parent-reviewed, eligible and within the age limit (16 for ANIME, 12 otherwise). A
     * missing age defaults to 99 and fails. Any parse error yields an empty list.
     */
    fun all(c: Context): List<JSONObject> = runCatching {
        val arr = JSONArray(prefs(c).getString("approved", "[]"))
        (0 until arr.length().coerceAtMost(200)).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optBoolean("a4_parent_reviewed") && eligible(it) && it.optInt("a4_verified_age", 99) <=
                if (it.optString("a4_child_section") == ChildSection.ANIME.name) 16 else 12 }
    }.getOrDefault(emptyList())

    fun rows(c: Context, section: ChildSection): List<JSONObject> =
        all(c).filter { it.optString("a4_child_section") == section.name }

    /**
     * Re-reads preferences on every call, so it reflects removals made after a list was shown.
     */
    fun approved(c: Context, card: JSONObject): Boolean = all(c).any { key(it) == key(card) }

    /**
     * Throws IllegalArgumentException for an ineligible card or an age outside 0..16 for ANIME or
     * 0..12 otherwise. The toString round trip means the caller's JSONObject is not modified.
     */
    fun approve(c: Context, card: JSONObject, section: ChildSection, age: Int) {
        require(eligible(card) && age in 0..if (section == ChildSection.ANIME) 16 else 12)
        val copy = JSONObject(card.toString())
            .put("a4_parent_reviewed", true)
            .put("a4_child_section", section.name)
            .put("a4_reviewed_at", System.currentTimeMillis())
            .put("a4_verified_age", age)
        val list = JSONArray()
        (listOf(copy) + all(c).filterNot { key(it) == key(copy) }).take(200).forEach(list::put)
        prefs(c).edit().putString("approved", list.toString()).apply()
        revision.value = revision.value + 1
    }

    fun remove(c: Context, card: JSONObject) {
        val list = JSONArray()
        // Rebuilds from all(), so entries that no longer pass its filter are dropped along with
        // the removed card.
        all(c).filterNot { key(it) == key(card) }.forEach(list::put)
        prefs(c).edit().putString("approved", list.toString()).apply()
        revision.value = revision.value + 1
    }

    /**
     * Only the hash key is checked, so a salt without a hash still counts as no code.
     */
    fun hasAnimePin(c: Context): Boolean = prefs(c).contains("anime_hash")

    /**
     * Requires 4 to 8 digits, otherwise throws IllegalArgumentException. Each call draws a new
     * random salt, replacing the old salt and hash together.
     */
    fun setAnimePin(c: Context, pin: String) {
        require(pin.length in 4..8 && pin.all(Char::isDigit))
        val salt = UUID.randomUUID().toString()
        prefs(c).edit().putString("anime_salt", salt).putString("anime_hash", hash(salt + pin)).apply()
    }

    /**
     * Produces 64 lowercase hex characters; the `and 255` keeps negative bytes from printing as
     * "ffffff..".
     */
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }

    /**
     * Short-circuits to false when no code is set. Otherwise it hashes the stored salt plus the
     * entered pin and compares the result with MessageDigest.isEqual.
     */
    fun verifyAnime(c: Context, pin: String): Boolean = hasAnimePin(c) &&
        MessageDigest.isEqual(hash(prefs(c).getString("anime_salt", "").orEmpty() + pin).toByteArray(),
            prefs(c).getString("anime_hash", "").orEmpty().toByteArray())

    fun title(card: JSONObject): String = LampaMemory.title(card)

    /**
     * Uses release_date, falling back to first_air_date when blank. "2019-05-01" gives "2019"; if
     * both are missing the result is "".
     */
    fun year(card: JSONObject): String = card.optString("release_date").ifBlank { card.optString("first_air_date") }.take(4)

    /**
     * Prefers a4_poster, then a w185 TMDB image URL built from poster_path, else "".
     */
    fun poster(card: JSONObject): String = card.optString("a4_poster").ifBlank {
        card.optString("poster_path").takeIf { it.isNotBlank() }?.let { "https://image.tmdb.org/t/p/w185$it" }.orEmpty()
    }

    /**
     * A card in ANIMALS with age 6 gives "Животные · 6+". An unknown section leaves just "6+", and
     * a missing age shows "0+".
     */
    fun label(card: JSONObject): String {
        val section = ChildSection.entries.firstOrNull { it.name == card.optString("a4_child_section") }?.title.orEmpty()
        return listOf(section, "${card.optInt("a4_verified_age")}+").filter { it.isNotBlank() }.joinToString(" · ")
    }
}

/**
 * One tile per ChildSection in declaration order. It only reports the tap; any code check is left
 * to the caller.
 */
@Composable
fun ChildSectionRow(onSection: (ChildSection) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(ChildSection.entries) { item ->
            ArtworkTile(item.artwork, Modifier.width(150.dp).height(96.dp), onClick = { onSection(item) }) {
                Text(item.title, Modifier.align(Alignment.BottomStart).padding(8.dp), color = Color.White, fontSize = 16.sp)
            }
        }
    }
}

/**
 * Child-facing browser of approved cards, with the anime section and every card opening behind a
 * PIN.
 */
@Composable
fun ChildCinemaScreen(onBack: () -> Unit, initialSection: ChildSection? = null) {
    val context = LocalContext.current
    val library = remember { ChannelLibrary(context) }
    val revision by ChildCinema.revision.collectAsState()
    // The anime section is never opened directly; it always asks for the anime code first.
    var selected by remember { mutableStateOf<ChildSection?>(initialSection?.takeIf { it != ChildSection.ANIME }) }
    var showAnimePin by remember { mutableStateOf(initialSection == ChildSection.ANIME) }
    // Set only after the anime code is verified. Back clears it, but switching tiles does not, so
    // ANIME reopens without a code until back is used.
    var animePinApproved by remember { mutableStateOf(false) }
    var lampaCard by remember { mutableStateOf<JSONObject?>(null) }
    var card by remember { mutableStateOf<JSONObject?>(null) }
    var cardError by remember { mutableStateOf("") }
    // While a card is open, the Lampa screen replaces this whole screen and the early return skips
    // everything below. Closing it sets lampaCard to null, which brings the list back.
    lampaCard?.let { item ->
        A4LampaScreen({ lampaCard = null }, initialCard = item.toString(), childApproved = true)
        return
    }
    // Enabled only inside a section, so back from the section list is handled outside this screen.
    BackHandler(selected != null) { selected = null; animePinApproved = false }
    Column(Modifier.fillMaxSize().background(Color(0xFFB9D9F5)).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenHeader(
            selected?.title ?: "Мультфильмы для тебя",
            { if (selected != null) { selected = null; animePinApproved = false } else onBack() }
        )
        ChildSectionRow {
            if (it == ChildSection.ANIME && !animePinApproved) showAnimePin = true else selected = it
        }
        val aiRevision by AiProfiles.revision.collectAsState()
        // Recomputed when approvals, the selected section or AI profiles change. The sort is
        // stable, so cards with equal scores keep their stored newest-first order.
        val items = remember(revision, selected, aiRevision) { selected?.let { ChildCinema.rows(context, it) }.orEmpty()
            .sortedByDescending { AiProfiles.itemScore(context, "cinema", it.optString("source") + ":" + it.optString("id")) } }
        if (selected == null) Text("Выбери свою историю", color=Color(0xFF203657), fontSize=22.sp)
        else if (items.isEmpty()) Text("Здесь появятся мультфильмы, проверенные родителями", color=Color(0xFF203657), fontSize=18.sp)
        else LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys are unique because approve drops older entries with the same key.
            items(items, key = { ChildCinema.key(it) }) { item ->
                MediaCard(ChildCinema.poster(item), ChildCinema.title(item), ChildCinema.year(item), ChildCinema.label(item), onClick = { card = item })
            }
        }
        if (cardError.isNotBlank()) Text(cardError, color = Color(0xFF203657))
    }
    if (showAnimePin) {
        // With a code set, success both closes the dialog and opens ANIME. Without one, a notice
        // explains that a parent must create codes.
        if (ChildCinema.hasAnimePin(context)) PinDialog(library, message = "Спроси у родителей", verify = { ChildCinema.verifyAnime(context, it) }, onVerified = { showAnimePin = false; animePinApproved = true; selected = ChildSection.ANIME }, onDismiss = { showAnimePin = false })
        else AlertDialog({showAnimePin=false}, { TvActionButton("Понятно", onClick = { showAnimePin=false }) }, title = { Text("Коды не настроены")}, text = { Text("Родитель создаёт отдельные коды в настройках. Загрузка кода 4,5 в Anime не может заменить родительский доступ.")})
    }
    // The approval is checked again after the PIN, because the card may have been removed since
    // the list was drawn.
    card?.let { selectedCard ->
        PinDialog(library, message = "Родитель: открыть источник просмотра", onVerified = {
            if (ChildCinema.approved(context, selectedCard)) lampaCard = selectedCard else cardError = "Карточка больше не разрешена"
            card = null
        }, onDismiss = { card = null })
    }
}

/**
 * Parent-side search, review and approval of catalogue cards, plus setup of the anime code.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChildCinemaManager() {
    val context = LocalContext.current
    val library = remember { ChannelLibrary(context) }
    val revision by ChildCinema.revision.collectAsState()
    var query by remember { mutableStateOf("") }
    var request by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(listOf<JSONObject>()) }
    var status by remember { mutableStateOf("") }
    var card by remember { mutableStateOf<JSONObject?>(null) }
    var ageConfirmed by remember { mutableStateOf(false) }
    var ageRating by remember { mutableIntStateOf(6) }
    var isAnime by remember { mutableStateOf(false) }
    var showAnimeCode by remember { mutableStateOf(false) }
    var showAdultPin by remember { mutableStateOf(false) }
    // Debounced catalogue search while typing.
    LaunchedEffect(query) {
        if (query.trim().length < 2) {
            results = emptyList()
            status = ""
            request = ""
            return@LaunchedEffect
        }
        delay(350)
        status = "Поиск каталога…"
        // A random id makes each request string unique, so the same query still starts a new load.
        request = JSONObject().put("id", UUID.randomUUID().toString())
            .put("method", "search/multi?query=" + Uri.encode(query.trim())).toString()
    }
    val approved = remember(revision) { ChildCinema.all(context) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Детский каталог", color = Color.White, fontSize = 20.sp)
        Text("Только мультфильмы и мультсериалы. Проверьте описание, возрастной рейтинг и сам источник перед разрешением. Аниме добавляйте только в раздел Аниме.", color=tvMuted, fontSize=14.sp)
        TvActionButton("Настроить отдельный код аниме", onClick = { showAdultPin = true })
        Row(horizontalArrangement=Arrangement.spacedBy(8.dp)) {
            A4TextInput(query, { query = it }, Modifier.weight(1f), { Text("Например: Фиксики или Коко") }, singleLine = true) {
                Text(status, color=tvMuted, fontSize=13.sp)
                LazyColumn(verticalArrangement=Arrangement.spacedBy(6.dp)) {
                    items(results, key = { ChildCinema.key(it) }) { item ->
                        GroceryButton("${ChildCinema.title(item)} • ${ChildCinema.year(item)}\n${if (item.optString("original_language")=="ja") "Аниме, зона 4/5" else "Одобрить для семьи"}", onClick = { card = item; ageConfirmed = false; ageRating = 6; isAnime = item.optString("original_language") == "ja" })
                    }
                }
            }
            // Skips the debounce and clears old results before the new request.
            TvActionButton("Найти", onClick = { if (query.trim().length >= 2) { status = "Поиск каталога…"; results = emptyList(); request = JSONObject().put("id", UUID.randomUUID().toString()).put("method", "search/multi?query=" + Uri.encode(query.trim())).toString() } })
        }
        // Only cards that pass eligible are listed. The status shows the loader's error if there
        // is one, otherwise whether anything was found.
        if (request.isNotEmpty()) AiCinemaLoader(request) { _, cards, error ->
            results = cards.filter { ChildCinema.eligible(it) }
            status = error ?: if (results.isEmpty()) "Подходящие анимационные карточки не найдены" else "Кандидаты требуют проверки"
        }
        Text(status, color=tvMuted, fontSize=13.sp)
        LazyColumn(Modifier.heightIn(max=260.dp), verticalArrangement=Arrangement.spacedBy(6.dp)) {
            items(results, key = { ChildCinema.key(it) }) { item ->
                GroceryButton("${ChildCinema.title(item)} • ${ChildCinema.year(item)}\n${if (item.optString("original_language")=="ja") "Аниме, зона 4/5" else "Одобрить для семьи"}", onClick = { card = item; ageConfirmed = false; ageRating = 6; isAnime = item.optString("original_language") == "ja" })
            }
            item { Text("Одобренные источники", fontSize=15.sp) }
            // The "approved:" prefix keeps keys distinct when a card appears both in results and
            // in this list within the same LazyColumn.
            items(approved, key = { "approved:" + ChildCinema.key(it) }) { item ->
                GroceryButton("${ChildCinema.title(item)} • ${ChildCinema.label(item)}\nНажмите, чтобы убрать", onClick = { ChildCinema.remove(context, item) })
            }
        }
    }
    // The anime code dialog opens only after the adult PIN dialog succeeds.
    if (showAdultPin) PinDialog(library, !library.hasPin(), "PIN взрослого", onVerified = { showAdultPin = false; showAnimeCode = true }, onDismiss = { showAdultPin = false })
    // setAnimePin throws unless the confirmed code has 4 to 8 digits.
    if (showAnimeCode) PinDialog(library, confirmPin = true, message = "Код аниме", onConfirmed = { ChildCinema.setAnimePin(context, it) }, onDismiss = { showAnimeCode = false }, onVerified = { showAnimeCode = false })
    card?.let { item -> AlertDialog({card=null},{TvActionButton("Закрыть", onClick = {card=null})},title={Text(LampaMemory.title(item))},text={Column{Text(item.optString("overview").ifBlank { "Описание отсутствует. Не разрешайте карточку без дополнительной проверки." }, fontSize=14.sp)
        // The org.json fallback applies only when release_date is absent, not when it is blank.
        Text("Дата: " + item.optString("release_date", item.optString("first_air_date")), fontSize=12.sp)
        FlowRow(horizontalArrangement=Arrangement.spacedBy(6.dp)) { listOf(0,6,12,16).forEach { age -> TvActionButton("$age+", selected = ageRating == age, onClick = { ageRating = age }) } }
        // Japanese-language cards always stay marked as anime.
        TvActionButton("Это аниме", selected = isAnime, onClick = { if (item.optString("original_language") != "ja") isAnime = !isAnime })
        // Section buttons appear only after this toggle. With 16+ on a non-anime card only ANIME
        // is offered, and with 6+ all five sections are.
        TvActionButton("Я проверил возраст и содержание", selected = ageConfirmed, onClick = { ageConfirmed = !ageConfirmed })
        // Anime and anything above 12+ may only go to the anime section.
        if (ageConfirmed) FlowRow(horizontalArrangement=Arrangement.spacedBy(6.dp)) { ChildSection.entries.filter { (!isAnime && ageRating <= 12) || it == ChildSection.ANIME }.forEach { section -> TvActionButton("В ${section.title}", onClick = { ChildCinema.approve(context, item, section, ageRating); card = null }) } }
    }}) }
}

/**
 * Fixed-text composables with no state.
 */
@Composable
fun askParents() = Text("Спроси у родителей")

@Composable
fun parentMustSetAnimeCode() = Text("Родитель должен установить отдельный код аниме в настройках профиля.")

@Composable
fun cartoonTitle() = Text("Название мультфильма")

@Composable
fun LazyItemScope.allowedByParent() = Text("Разрешены родителем", color = Color.White, fontSize = 17.sp)
