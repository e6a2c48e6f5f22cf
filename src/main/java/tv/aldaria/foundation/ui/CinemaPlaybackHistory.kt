/*
 * Resumes the newest unfinished title from watch history. History comes from two stores, merged
 * and sorted newest first by a4_updated. The screen sends native-backend entries to a resume flow
 * and all others to the Lampa screen. The native flow finds the stored source and checks its
 * availability within 40 seconds. It then orders streams by the saved translation, season, episode
 * and quality cap, expands a CDN hub reference, and hands the movie to CinemaPlayer. Failures show
 * a message with retry and re-pick buttons.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import org.json.JSONObject
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal object CinemaPlaybackHistory {
    /**
     * optLong gives 0 when a4_updated is missing, so entries without a timestamp sort last.
     */
    fun history(c: Context, profile: ViewerKind = AiProfiles.active(c)): List<JSONObject> =
        (LampaMemory.history(c, profile) + NativeCinemaMemory.history(c, profile))
            .sortedByDescending { it.optLong("a4_updated") }

    /**
     * optBoolean gives false when a4_completed is missing, so such entries count as unfinished.
     * The result is null when every entry is completed or history is empty.
     */
    fun unfinished(c: Context, profile: ViewerKind = AiProfiles.active(c)): JSONObject? =
        history(c, profile).firstOrNull { !it.optBoolean("a4_completed") }
}

@Composable
fun A4ContinueCinemaScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember has no keys, so the card is picked once when this screen enters composition and is
    // not re-read later.
    val card = remember { CinemaPlaybackHistory.unfinished(context) }
    if (card == null) {
        BackHandler(onBack = onBack)
        Column(modifier = Modifier.fillMaxSize().nightBackdrop().padding(20.dp), Arrangement.Top, Alignment.Start) {
            ScreenHeader("Продолжить просмотр", onBack)
            Text("Нет недосмотренных фильмов", color = tvMuted)
        }
    } else {
        // Any other a4_backend value, including a missing one, goes to the Lampa screen.
        if (card.optString("a4_backend") == "native") {
            NativeResumeScreen(card, onBack)
        } else {
            // childApproved is true only for the CHILD profile when ChildCinema approves this
            // card.
            A4LampaScreen(
                onBack,
                initialCard = card.toString(),
                childApproved = AiProfiles.active(context) == ViewerKind.CHILD && ChildCinema.approved(context, card)
            )
        }
    }
}

@Composable
fun NativeResumeScreen(card: JSONObject, onBack: () -> Unit) {
    NightCinemaTheme {
        NightResumeContent(card, onBack)
    }
}

@Composable
private fun NightResumeContent(card: JSONObject, onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { CinemaStore(context) }
    var resolved by remember { mutableStateOf<Pair<CinemaMovie, List<CinemaStream>>?>(null) }
    var error by remember { mutableStateOf("") }
    var retry by remember { mutableIntStateOf(0) }
    var details by remember { mutableStateOf(false) }
    // The early return drops the LaunchedEffect from composition, which cancels any load in
    // flight. Closing details composes the effect again, so resolution restarts.
    if (details) {
        val source = store.history().firstOrNull { it.id == card.optString("a4_native_id") }
        // The details screen gets the catalogue card built from the stored record, or this card if
        // no record has this id.
        NativeMovieDetails(source?.let(::sourceCatalogueCard) ?: card) { details = false }
        return
    }
    // The effect restarts on a new id or a new retry count, and the retry button increments that
    // count.
    LaunchedEffect(card.optString("a4_native_id"), retry) {
        // Clearing the error puts the screen back into its loading state with the progress bar.
        error = ""
        try {
            val source = checkNotNull(store.history().firstOrNull { it.id == card.optString("a4_native_id") }) { "Запись фильма отсутствует в медиатеке" }
            val availability = withTimeout(40_000L) {
                CinemaAvailability.check(context, source)
            }
            // A failed require throws with the availability message, which the generic catch below
            // shows.
            require(availability.state == CinemaAvailabilityState.AVAILABLE) { availability.message }
            val movie = availability.movie
            val streams = cinemaOrder(
                streams = movie.streams,
                translation = store.lastTranslation(source),
                season = store.lastSeason(source),
                episode = store.lastEpisode(source),
                cap = store.cap()
            ).let { initial ->
                // A reference entry from the CDN hub is expanded into the playable stream list.
                val reference = initial.firstOrNull(CdnVideoHubSource::isReference)
                // Only the first reference entry is expanded, and its expansion replaces the whole
                // ordered list.
                if (reference != null) CdnVideoHubSource.expand(reference) else initial
            }
            require(streams.isNotEmpty()) {
                "Сохранённая серия или озвучка недоступна. Откройте фильм в медиатеке и выберите вариант."
            }
            resolved = movie to streams
        } catch (cause: CancellationException) {
            // TimeoutCancellationException is a CancellationException, so it has to be handled
            // here. Any other cancellation is rethrown so the coroutine still stops normally.
            if (cause is TimeoutCancellationException) error = "Источник не ответил вовремя" else throw cause
        } catch (cause: Exception) {
            error = cause.message ?: "Не удалось продолжить фильм"
        }
    }
    // Once streams are resolved, CinemaPlayer replaces this screen completely, and the back
    // handler and header below are skipped.
    resolved?.let { (movie, streams) -> CinemaPlayer(movie, streams, onBack); return }
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().nightBackdrop().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenHeader(LampaMemory.title(card), onBack)
        // A blank error means loading is still in progress.
        if (error.isBlank()) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            Text(error, color = actionRed)
            TvActionButton("Повторить", onClick = { retry += 1 })
            // This button opens the details view for choosing another online source.
            TvActionButton("Выбрать онлайн-источник заново", onClick = { details = true })
        }
    }
}
