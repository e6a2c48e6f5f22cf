/*
 * Catalogue screen. Once NightCinemaGate passes, it keeps the query, section, filters and sort in
 * saveable state, drives a NightMediaSession that loads pages, and draws NightMobileCatalogue on
 * touch layouts or the sidebar-and-grid NightTvCatalogue otherwise. Typed input is debounced into
 * query. A change of backend, section, query, year, genre or the refresh count reloads page 1, and
 * the local sections hand saved movies to the session instead. Loaded movies are checked for
 * availability in small batches, which feeds both the badges and the quality filter. Sorting
 * happens over the loaded rows. Paging goes on while cinemaShouldAppend allows it, and a chosen
 * movie or the settings panel replaces the screen until closed.
 */
package tv.aldaria.foundation.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Sections answered from CinemaStore and NightWatchLater rather than a backend. They also set
 * local and are always appended to the TV sidebar.
 */
private val nightLocalSections = listOf("Коллекция", "Позже", "Продолжить")
private val nightSorts = listOf("По популярности", "Сначала новые", "По рейтингу")
/**
 * The genre picker offers these values after "Все", which means no genre filter.
 */
private val nightGenres = listOf("боевик", "комедия", "драма", "фантастика", "триллер", "ужасы", "приключения", "семейный")

/** Native catalogue: consent first, then the mobile grid or the TV sidebar layout over one session. */
@Composable
fun NightMediaScreen(onBack: () -> Unit, initialQuery: String, initialSource: String, onOpenLampa: ((CinemaMovie) -> Unit)?) {
    // Nothing below composes until the gate reports true.
    if (!NightCinemaGate(onBack)) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { CinemaStore(context) }
    // The "anime_auto" source switches to anime mode: a shorter sidebar and the "АНИМЕ" title.
    val animeMode = initialSource == "anime_auto"
    // One session lives as long as this composition, and the DisposableEffect below hands it to
    // NightMediaSessionDisposable when the screen leaves.
    val session = remember { NightMediaSession(context, scope) }
    DisposableEffect(session) { NightMediaSessionDisposable(session) }
    val state by session.state.collectAsState()
    // revision appears only in the load effect's keys for local sections, so a change to saved
    // lists reloads them but not remote pages.
    val revision by CinemaState.revision.collectAsState()
    // backend holds initialSource or "custom:<id>" once a source is opened from settings.
    var backend by rememberSaveable { mutableStateOf(initialSource) }
    var section by rememberSaveable { mutableStateOf("Популярное") }
    var input by rememberSaveable { mutableStateOf(initialQuery) }
    var query by rememberSaveable { mutableStateOf("") }
    var year by rememberSaveable { mutableStateOf("") }
    var genre by rememberSaveable { mutableStateOf("") }
    var sort by rememberSaveable { mutableStateOf(nightSorts.first()) }
    var quality by rememberSaveable { mutableStateOf("") }
    // picker is the title of the open choice dialog, or null when none is open.
    var picker by remember { mutableStateOf<String?>(null) }
    var settings by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    // The reload count the last load saw: only a new "Обновить" bypasses the page cache.
    var loaded by remember { mutableIntStateOf(0) }
    // Counts consecutive loaded pages that added nothing new. A fresh load resets it to 0.
    var emptyPages by remember { mutableIntStateOf(0) }
    // True while availability checks run. It is passed to cinemaShouldAppend when paging is
    // decided.
    var checking by remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<CinemaMovie?>(null) }
    // Results are keyed by movie id and kept across pages. Refresh clears them so that movies get
    // checked again.
    val availability = remember { mutableStateMapOf<String, CinemaAvailabilityResult>() }
    val grid = rememberLazyGridState()
    val local = section in nightLocalSections

    // Typing settles for 600 ms before the query is searched; a series request switches to Сериалы.
    LaunchedEffect(input) {
        // Clearing the input clears the query at once, without waiting.
        if (input.isBlank()) { query = ""; return@LaunchedEffect }
        // On the first run with the passed-in query, the wait is skipped and the search starts
        // immediately. Otherwise each keystroke restarts the effect, so typing "мат" then
        // "матрица" within 600 ms searches only "матрица".
        if (query.isNotBlank() || input != initialQuery) delay(600)
        // The typed text can be rewritten by cinemaSearchIntent, and a SERIES intent also switches
        // the section.
        val intent = cinemaSearchIntent(input)
        if (intent.kind == "SERIES") section = "Сериалы"
        query = intent.query
    }
    // Outside local sections the last key is a constant 0, so revision changes do not restart
    // remote loads.
    LaunchedEffect(backend, section, query, year, genre, reload, if (local) revision else 0) {
        emptyPages = 0
        // Local sections pass their saved list to the session. Remote sections pass null.
        val saved = when (section) {
            "Коллекция" -> store.favorites()
            "Позже" -> NightWatchLater.read(context)
            "Продолжить" -> store.history()
            else -> null
        }
        // force is true only for a load caused by a new refresh. For example, reload 1 against
        // loaded 0 forces a load. After that, loaded becomes 1, and a later section change loads
        // with force false.
        session.load(NightQuery(section, query, 1, genre, year), backend = backend, force = reload != loaded, local = saved)
        loaded = reload
    }
    // A page that brought nothing new counts towards the three empty pages that stop paging.
    LaunchedEffect(state) { if (!state.loading && state.nextPage > 2) emptyPages = if (state.addedCount == 0) emptyPages + 1 else 0 }
    // Availability badges: the unchecked movies are checked in batches of four, keeping earlier
    // verified results when a later check fails.
    LaunchedEffect(state.movies) {
        // Set before the batches run and cleared in finally.
        checking = true
        try {
            // Only unchecked ids are taken, at most 24 per run, in batches of 4 run one after
            // another. For example, 30 new movies give 6 batches of 4. The remaining 6 wait for
            // the next change of state.movies, which restarts this effect.
            state.movies.filter { it.id !in availability }.take(24).chunked(4).forEach { batch ->
                val fresh = mutableStateMapOf<String, CinemaAvailabilityResult>()
                // A batch that fails with anything but cancellation is skipped, and the next batch
                // still runs.
                runCatching { coroutineScope { loadAvailability(batch, context, fresh) } }
                    .onFailure { if (it is CancellationException) throw it }
                // Each fresh result is merged with the earlier one through cinemaRetainVerified
                // instead of overwriting it.
                fresh.forEach { (id, result) -> availability[id] = cinemaRetainVerified(availability[id], result) }
            }
            // A cancelled check leaves the flag to the check that replaced it.
        } finally { if (isActive) checking = false }
    }
    // Recomputed when the movies, quality, sort or number of availability results change, so rows
    // appear as new ids get checked.
    val rows = remember(state.movies, quality, sort, availability.size) {
        // A blank quality keeps every movie. Otherwise a movie is tested against the streams from
        // its availability result, or an empty list when it has none yet.
        state.movies.filter { quality.isBlank() || nightQualityMatches(availability[it.id]?.movie?.streams.orEmpty(), quality) }
            .let { list ->
                when (sort) {
                    "Сначала новые" -> list.sortedByDescending { it.year }
                    "По рейтингу" -> list.sortedByDescending { it.rating }
                    else -> list
                }
            }
    }
    // True when the last visible item is within 6 of the end; for example, 34 of 40 is near the
    // end. It is also true when nothing is visible, so an empty grid can still ask for more.
    val nearEnd by remember { derivedStateOf { grid.layoutInfo.visibleItemsInfo.lastOrNull()?.let { it.index >= grid.layoutInfo.totalItemsCount - 6 } ?: true } }
    // Combines every condition that allows the next page, including that neither details nor
    // settings are open.
    val append = cinemaShouldAppend(state.loading, checking, local, selected.value != null || settings, state.hasMore, state.message.isNotBlank(), emptyPages, rows.size, nearEnd)
    // Keyed on append, so next() runs each time append turns true. It does not run again while
    // append stays true.
    LaunchedEffect(append) { if (append) session.next() }

    // The details screen replaces the catalogue, and returning here skips this screen's
    // BackHandler while it is shown.
    selected.value?.let { movie ->
        NightMediaDetails(movie, { selected.value = null }, onOpenLampa)
        return
    }
    if (settings) {
        // Opening a custom source switches the backend to "custom:<id>" and goes back to
        // Популярное.
        CinemaSourcesPanel(
            onBack = { settings = false },
            onOpenSource = { source -> backend = "custom:${source.id}"; section = "Популярное"; settings = false },
            onPlay = { movie -> settings = false; selected.value = movie },
        )
        // The return keeps the catalogue and its BackHandler out of composition while settings are
        // open.
        return
    }
    BackHandler(onBack = onBack)
    // Changing section clears the quality filter. Leaving a custom source for a remote section
    // restores initialSource, while local sections keep the current backend.
    val onSection: (String) -> Unit = { name ->
        quality = ""
        if (name !in nightLocalSections && backend.startsWith("custom:")) backend = initialSource
        section = name
    }
    if (touchUi()) {
        // On touch layouts, quality is set only by onSection clearing it, and more pages can also
        // be requested directly through onMore.
        NightMobileCatalogue(
            grid, rows, state, section, input, query, year, genre, sort, local,
            onBack = onBack, onSettings = { settings = true }, onInput = { input = it }, onSection = onSection,
            onPicker = { picker = it }, onRefresh = { availability.clear(); reload += 1 }, onMore = { session.next() },
            onMovie = { selected.value = it }, animeMode = animeMode,
        )
    } else {
        // The sidebar maps "Главная" to Популярное. The two quality entries set only the quality
        // filter, leaving the section as it is.
        NightTvCatalogue(grid, rows, state, section, quality, input, query, year, genre, sort, local, animeMode, availability, backend, store, selected,
            onBack = onBack, onSettings = { settings = true }, onInput = { input = it },
            onSidebar = { name ->
                when (name) {
                    "Главная" -> onSection("Популярное")
                    "4К Ultra HD" -> quality = "4К"
                    "Full HD" -> quality = "Full HD"
                    else -> onSection(name)
                }
            },
            onPicker = { picker = it }, onRefresh = { availability.clear(); reload += 1 })
    }
    // The year choices run from the current calendar year down to 1970, after "Все". Any title
    // other than Год or Жанр opens the sort choices.
    picker?.let { title ->
        val values = when (title) {
            "Год" -> listOf("Все") + (Calendar.getInstance().get(Calendar.YEAR) downTo 1970).map { it.toString() }
            "Жанр" -> listOf("Все") + nightGenres
            else -> nightSorts
        }
        // Choosing "Все" stores an empty string, which means no year or genre filter.
        NightChoiceDialog(title, values, onDismiss = { picker = null }) { value ->
            when (title) {
                "Год" -> year = value.takeIf { it != "Все" }.orEmpty()
                "Жанр" -> genre = value.takeIf { it != "Все" }.orEmpty()
                else -> sort = value
            }
            // The dialog closes after any choice.
            picker = null
        }
    }
}

/**
 * TV layout: a scrolling sidebar of sections next to an adaptive grid. The grid's first full-width
 * item holds the shortcuts, search field, heading and status.
 */
@Composable
private fun NightTvCatalogue(
    grid: LazyGridState, rows: List<CinemaMovie>, state: NightMediaState, section: String, quality: String,
    input: String, query: String, year: String, genre: String, sort: String, local: Boolean, animeMode: Boolean,
    availability: Map<String, CinemaAvailabilityResult>, backend: String, store: CinemaStore,
    selected: androidx.compose.runtime.MutableState<CinemaMovie?>,
    onBack: () -> Unit, onSettings: () -> Unit, onInput: (String) -> Unit, onSidebar: (String) -> Unit,
    onPicker: (String) -> Unit, onRefresh: () -> Unit,
) {
    // Anime mode leaves out the quality entries and the Аниме and Мультфильмы sections.
    val sidebar = if (animeMode) listOf("Главная", "Фильмы", "Новинки", "Сериалы") else
        listOf("Главная", "Фильмы", "4К Ultra HD", "Новинки", "Full HD", "Аниме", "Мультфильмы", "Сериалы")
    // The custom source whose id matches the backend, or null when a regular backend is in use.
    val custom = store.sources().firstOrNull { "custom:${it.id}" == backend }
    Row(Modifier.fillMaxSize().nightCinemaBackdrop().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.width(210.dp).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The sidebar scrolls, so the full list of sections still fits on short screens.
            Text(if (animeMode) "АНИМЕ" else "НОЧЬ | Кино", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            (sidebar + nightLocalSections).forEach { name ->
                val on = when (name) {
                    "Главная" -> section == "Популярное" && quality.isBlank()
                    "4К Ultra HD" -> quality == "4К"
                    "Full HD" -> quality == "Full HD"
                    else -> section == name && quality.isBlank()
                }
                // Quality entries are lit by the quality filter alone, and the other entries only
                // while no quality filter is set.
                NightSidebarButton(name, on) { onSidebar(name) }
            }
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.weight(1f).fillMaxHeight().testTag("night_tv_grid"),
            state = grid,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This header item spans the whole grid line, so it scrolls together with the posters.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Lit whenever a remote section is shown. It leads back to Популярное
                        // through the sidebar handler.
                        item { NightCinemaSection("НОЧЬ | Кино", selected = !local, modifier = Modifier.width(150.dp)) { onSidebar("Главная") } }
                        item { NightCinemaSection("Продолжить", selected = section == "Продолжить", modifier = Modifier.width(150.dp)) { onSidebar("Продолжить") } }
                        item { NightCinemaSection("Избранное", selected = section == "Коллекция", modifier = Modifier.width(150.dp)) { onSidebar("Коллекция") } }
                        item { TvActionButton("Назад", onClick = onBack) }
                        item { TvActionButton("Настройки", onClick = onSettings) }
                        item { TvActionButton("Год: ${year.ifBlank { "Все" }}") { onPicker("Год") } }
                        item { TvActionButton("Жанр: ${genre.ifBlank { "Все" }}") { onPicker("Жанр") } }
                        item { TvActionButton(sort) { onPicker("Сортировка") } }
                        item { TvActionButton("Обновить", onClick = onRefresh) }
                    }
                    A4TextInput(input, onInput, Modifier.fillMaxWidth(), searchPlaceholder)
                    // The heading prefers the custom source's name, then the section name, then
                    // "Поиск:" with the query while one is set.
                    Text(custom?.name ?: if (query.isBlank()) section else "Поиск: $query", color = Color.White, fontSize = 20.sp)
                    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = NightCinemaRed)
                    if (state.message.isNotBlank()) Text(state.message, color = tvMuted)
                    // The empty-state text appears only when loading is over and no message is
                    // shown. Its wording depends on whether the section is local.
                    if (rows.isEmpty() && !state.loading && state.message.isBlank()) {
                        Text(if (local) "Здесь появятся сохранённые фильмы." else "По этому запросу ничего не найдено.", color = tvMuted)
                    }
                }
            }
            // Items are keyed by movie id. Their content type separates custom-source tiles from
            // posters.
            items(
                rows.size,
                key = NightMediaItemKeys(rows) { "movie:${it.id}" },
                span = NightMediaItemSpans(rows) { _, _ -> GridItemSpan(1) },
                contentType = NightMediaItemContentTypes(rows) { if (custom != null) "library" else "poster" },
            ) { index ->
                val movie = rows[index]
                val status = availability[movie.id]
                // A custom source uses its own grid item. An unchecked movie gets the plain item,
                // and a checked one gets the tile carrying its availability status.
                when {
                    custom != null -> CinemaMovieGridItem(rows, index, selected, custom, store)
                    status == null -> nightMediaItem(movie, selected)
                    else -> CinemaPosterTile(sourceCatalogueCard(movie), status, remember(movie) { SelectMovieAction(movie, selected) })
                }
            }
            // A trailing full-width row is drawn only for remote sections that report more pages.
            // It reads "Загрузка…" while a page is loading.
            if (state.hasMore && !local) item(span = { GridItemSpan(maxLineSpan) }) {
                Text(if (state.loading) "Загрузка…" else "", color = tvMuted)
            }
        }
    }
}
