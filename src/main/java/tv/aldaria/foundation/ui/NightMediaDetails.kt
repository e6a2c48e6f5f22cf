/*
 * Details screen for one catalogue movie. It loads the full details, checks which streams are
 * available, lets the user choose translation, episode and stream, then replaces itself with
 * CinemaPlayer. Most state is keyed on movie.id, seeded from what CinemaStore remembers, and reset
 * when a different movie is shown. The first effect fetches details and runs
 * checkMovieAvailability, which delivers results through variants. The second effect copies
 * variants into resolved and corrects the remembered choice. The composable then derives its
 * translation, episode and stream lists from resolved. The play action expands a CdnVideoHubSource
 * reference before the player receives the streams.
 */
package tv.aldaria.foundation.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Details of one catalogue movie: its availability, translation, episode and stream choice, then the player. */
@Composable
fun NightMediaDetails(movie: CinemaMovie, onBack: () -> Unit, onOpenLampa: ((CinemaMovie) -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { CinemaStore(context) }
    // current holds the card being shown. It starts as the listed movie and is replaced by the
    // loaded details when they arrive.
    val current = remember(movie.id) { mutableStateOf(movie) }
    val variants = remember(movie.id) { mutableStateOf<CinemaMovie?>(null) }
    // resolved starts as the listed movie, so its streams are offered until a check delivers
    // variants.
    val resolved = remember(movie.id) { mutableStateOf(movie) }
    // busy starts true, so the progress bar shows before the first check runs.
    val busy = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf("") }
    // Translation, season and episode start from the last ones CinemaStore recorded for this
    // movie.
    val translation = remember(movie.id) { mutableStateOf(store.lastTranslation(movie)) }
    val season = remember(movie.id) { mutableIntStateOf(store.lastSeason(movie)) }
    val episode = remember(movie.id) { mutableIntStateOf(store.lastEpisode(movie)) }
    val pick = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf<CinemaStream?>(null) }
    var playing by remember { mutableStateOf<Pair<CinemaMovie, List<CinemaStream>>?>(null) }
    var favorite by remember(movie.id) { mutableStateOf(store.favorite(movie)) }
    var later by remember(movie.id) { mutableStateOf(NightWatchLater.contains(context, movie)) }
    // A check value of 0 marks the first run. "Проверить снова" increments it, which restarts the
    // effect below for availability only.
    var check by remember { mutableIntStateOf(0) }

    LaunchedEffect(movie.id, check) {
        // Details are loaded and bound to NativeCinemaMemory only on the first run. Rechecks go
        // straight to the availability check.
        if (check == 0) {
            busy.value = true
            // A failed details request keeps the listed card; the availability check resolves it again.
            runCatching { loadMovieDetails(movie) }.onFailure { if (it is CancellationException) throw it }.getOrNull()?.let { current.value = it }
            // This binds whatever current holds: the loaded details when the request succeeded,
            // otherwise the listed card.
            NativeCinemaMemory.bind(context, current.value, sourceCatalogueCard(current.value))
        }
        // Results come back through the busy, message, current and variants states passed in, not
        // as a return value.
        checkMovieAvailability(scope, context, busy, message, current, variants)
    }
    // Defaults come from the last translation, season and episode watched, else the first stream.
    LaunchedEffect(variants.value) {
        // A null value means no check has delivered variants yet.
        val found = variants.value ?: return@LaunchedEffect
        resolved.value = found
        val names = found.streams.map { it.translation }.distinct()
        // When the remembered translation is not offered, the first one is chosen instead. If
        // there are no streams at all, the translation becomes an empty string.
        if (translation.value !in names) translation.value = names.firstOrNull().orEmpty()
        val own = found.streams.filter { it.translation == translation.value }
        // If the remembered season and episode do not exist in this translation, the choice jumps
        // to its first stream. For example, a remembered S2E5 with only season 1 available moves
        // to that translation's first entry.
        if (own.none { it.season == season.intValue && it.episode == episode.intValue }) {
            own.firstOrNull()?.let { season.intValue = it.season; episode.intValue = it.episode }
        }
    }
    // While playing is set, the player takes the whole screen and the return skips the BackHandler
    // below. The player's close callback clears playing, and the details come back with their
    // state intact.
    playing?.let { (film, streams) ->
        CinemaPlayer(film, streams, { playing = null })
        return
    }
    BackHandler(onBack = onBack)
    // Streams are passed in by the stream buttons, and this action runs in the screen's scope.
    val play: (CinemaMovie, List<CinemaStream>) -> Unit = { film, streams ->
        scope.launch {
            busy.value = true
            message.value = ""
            try {
                // A reference stream is expanded into concrete streams. Without a reference, the
                // list is played as given.
                val reference = streams.firstOrNull(CdnVideoHubSource::isReference)
                val ready = if (reference != null) CdnVideoHubSource.expand(reference) else streams
                // An empty result shows a message instead of opening the player with nothing to
                // play.
                if (ready.isEmpty()) message.value = "Источник не предоставил готовый видеопоток" else playing = film to ready
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving the screen stops the work instead of
                // showing an error label.
                throw error
            } catch (error: Exception) {
                // Other failures become a readable label. The finally block then clears busy on
                // every path.
                message.value = cinemaFailureLabel(error)
            } finally { busy.value = false }
        }
    }
    val all = resolved.value.streams
    val translations = all.map { it.translation }.distinct()
    // Only entries with a season or episode above zero count as episodes, so a plain movie (0/0)
    // gets no episode list. Duplicates of the same season and episode pair across streams collapse
    // into one item.
    val episodes = all.filter { it.translation == translation.value && (it.season > 0 || it.episode > 0) }
        .distinctBy { it.season to it.episode }
        .sortedWith(CinemaStreamThenByEpisode(CinemaStreamSeasonComparator()))
    // These are the playable streams for the chosen translation, season and episode, with
    // duplicates removed by URL.
    val streams = all.filter { it.translation == translation.value && it.season == season.intValue && it.episode == episode.intValue }
        .distinctBy { it.url }
    val film = current.value
    LazyColumn(
        Modifier.fillMaxSize().nightCinemaBackdrop().padding(if (touchUi()) 12.dp else 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The poster is drawn only on TV layouts. Touch layouts show just the text column.
                if (!touchUi()) NativePoster(sourceCatalogueCard(film), Modifier.width(180.dp).padding(bottom = 8.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(film.title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    // Empty parts and a zero rating are dropped. For example, "2020 · драма · ★
                    // 7.5", or just "2020" when nothing else is known.
                    Text(listOf(film.year, film.genres, if (film.rating > 0) "★ ${film.rating}" else "").filter { it.isNotBlank() }.joinToString(" · "), color = tvMuted)
                    if (film.description.isNotBlank()) Text(film.description, color = Color(0xFFD5CBD0), fontSize = 14.sp, maxLines = 8)
                    if (film.actors.isNotBlank()) Text(film.actors, color = tvMuted, fontSize = 13.sp, maxLines = 2)
                }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item { TvActionButton("Назад", onClick = onBack) }
                // The label is read back from the store after toggling, so it always shows what
                // was actually saved.
                item { TvActionButton(if (favorite) "В коллекции" else "В коллекцию", selected = favorite) { store.toggleFavorite(film); favorite = store.favorite(film) } }
                // The same read-back rule applies to the watch-later list.
                item { TvActionButton(if (later) "В списке «Позже»" else "Смотреть позже", selected = later) { NightWatchLater.toggle(context, film); later = NightWatchLater.contains(context, film) } }
                if (onOpenLampa != null) item { TvActionButton("Открыть в Lampa") { onOpenLampa(film) } }
                // Rechecking is offered only while no check is running.
                if (!busy.value) item { TvActionButton("Проверить снова") { check += 1 } }
            }
        }
        item {
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = NightCinemaRed)
            if (message.value.isNotBlank()) Text(message.value, color = tvMuted)
        }
        // The translation chooser appears only when there is a real choice, meaning more than one
        // translation.
        if (translations.size > 1) {
            item { Text("Озвучка", color = Color.White, fontSize = 18.sp) }
            items(translations.size, key = CinemaDetailsTextKey({ "translation:$it" }, translations)) { index ->
                CinemaDetailsTranslationButton(translations, index, translation, resolved, season, episode, pick)
            }
        }
        // The episode section appears only for series, as filtered above.
        if (episodes.isNotEmpty()) {
            item { Text("Серии", color = Color.White, fontSize = 18.sp) }
            items(episodes.size, key = CinemaDetailsSeasonKey({ "episode:${it.season}:${it.episode}" }, episodes), contentType = CinemaDetailsSeasonType({ "episode" }, episodes)) { index ->
                CinemaDetailsItemContent(episodes, season, episode, picked, index)
            }
        }
        // The stream buttons call play, which expands and opens the player.
        if (streams.isNotEmpty()) {
            item { Text("Смотреть", color = Color.White, fontSize = 18.sp) }
            items(streams.size, key = CinemaDetailsStreamKey({ "stream:${it.url}" }, streams), contentType = CinemaDetailsStreamType({ "stream" }, streams)) { index ->
                CinemaDetailsStreamButton(streams, index, play, resolved, pick)
            }
        }
    }
}
