/*
 * Routes the cinema entry point either straight to a destination screen or to a picker of viewing
 * sources. A4CinemaEntryScreen forwards to NightEntryContent, which parses the incoming card as
 * JSON and, when certain keys match, opens a Lampa, native details or native resume screen.
 * Otherwise a saveable section string, seeded from the stored CinemaEntrySettings choice, picks a
 * source screen, and each source screen's back action returns to the picker.
 * CinemaEntryPreferences writes that stored choice.
 */
package tv.aldaria.foundation.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import tv.aldaria.foundation.R

/**
 * Every parameter except onBack defaults to an empty string, and an empty initialCard fails JSON
 * parsing, so no direct route is taken.
 */
@Composable
fun A4CinemaEntryScreen(
    onBack: () -> Unit,
    initialCard: String = "",
    initialQuery: String = "",
    recommendationUrl: String = "",
) {
    NightEntryContent(
        onBack = onBack,
        initialCard = initialCard,
        initialQuery = initialQuery,
        recommendationUrl = recommendationUrl,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NightEntryContent(
    onBack: () -> Unit,
    initialCard: String,
    initialQuery: String,
    recommendationUrl: String,
) {
    val context = LocalContext.current
    // Keyed on initialCard, so parsing reruns only when the card text changes; a blank or
    // malformed card yields null instead of throwing, which skips every direct route below.
    val parsed = remember(initialCard) { runCatching { JSONObject(initialCard) }.getOrNull() }
    // The checks run in order, and the first match returns early; Lampa receives the re-serialized
    // object.
    if (parsed?.optString("a4_open_backend") == "lampa") {
        CompositionLocalProvider(LocalNightCinema provides false) {
            A4LampaScreen(onBack = onBack, initialCard = parsed.toString())
        }
        return
    }
    // For example, {a4_open_backend: night, a4_backend: native} without a4_movie fails this check
    // and the next one, and lands on NativeResumeScreen.
    if (parsed?.optString("a4_open_backend") == "night" &&
        !parsed.has("a4_movie") &&
        parsed.optString("a4_backend") != "native"
    ) {
        NativeMovieDetails(parsed, onBack)
        return
    }
    if (parsed?.has("a4_movie") == true) {
        NativeMovieDetails(parsed, onBack)
        return
    }
    if (parsed?.optString("a4_backend") == "native") {
        NativeResumeScreen(parsed, onBack)
        return
    }
    // Holds a destination name or CHOOSE; rememberSaveable keeps it across recreation, so the
    // stored setting only seeds the first composition.
    var section by rememberSaveable { mutableStateOf(CinemaEntrySettings.read(context).name) }
    // Set by the native screen's onOpenLampa; plain remember, so it is lost on recreation, and
    // while it is non-null it overrides the selected section.
    var movie by remember { mutableStateOf<CinemaMovie?>(null) }
    if (movie != null) {
        val current = movie!!
        val card = nightLampaCard(current)
        CompositionLocalProvider(LocalNightCinema provides false) {
            A4LampaScreen(
                onBack = { movie = null },
                // Without a card Lampa is opened by searching the movie title.
                initialQuery = if (card.isBlank()) current.originalTitle.ifBlank { current.title } else "",
                initialCard = card,
            )
        }
        return
    }
    // Shared back action for the source screens: it shows the picker instead of leaving, so only
    // the picker's BackHandler calls the outer onBack.
    val chooseSource = {
        section = "CHOOSE"
    }
    // Any value other than the four source names, including CHOOSE, falls through to the picker
    // branch.
    when (section) {
        "NATIVE" -> if (parsed != null) {
            // Reached with a card that parsed but matched no direct route above.
            NativeMovieDetails(parsed, chooseSource)
        } else {
            A4NativeCinemaScreen(chooseSource, initialQuery = initialQuery, onOpenLampa = { movie = it })
        }
        "TORRENTS" -> TorrServerCinemaScreen(onBack = chooseSource)
        "ANIME" -> A4NativeCinemaScreen(onBack = chooseSource, initialQuery = initialQuery, initialSource = "anime_auto")
        "LAMPA" -> CompositionLocalProvider(LocalNightCinema provides false) {
            A4LampaScreen(
                onBack = chooseSource,
                initialQuery = (if (parsed?.has("a4_movie") == true) LampaMemory.title(parsed) else initialQuery)!!,
                initialCard = if (parsed?.has("a4_movie") == true) "" else initialCard,
                recommendationUrl = recommendationUrl,
            )
        }
        else -> {
            BackHandler(onBack = onBack)
            NightCinemaTheme {
                Column(
                    Modifier.fillMaxSize().nightCinemaBackdrop().verticalScroll(rememberScrollState())
                        .padding(if (touchUi()) 12.dp else 24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    ScreenHeader(parsed?.let(LampaMemory::title) ?: "Кино", onBack)
                    Text("Выберите способ просмотра", color = Color.White)
                    BoxWithConstraints(Modifier.fillMaxWidth(), Alignment.TopCenter) {
                        val compact = maxWidth < 480.dp
                        val columns = if (compact) 2 else 3
                        val spacing = 12.dp
                        // Uses two columns under 480dp and three otherwise; the gaps are removed
                        // before splitting, then capped. For example, 400dp gives (400 − 12) / 2 =
                        // 194dp, while 1000dp gives (1000 − 24) / 3 ≈ 325dp, capped to 280dp.
                        val width = ((maxWidth - spacing * (columns - 1)) / columns).coerceAtMost(280.dp)
                        // 864dp equals three 280dp tiles plus two 12dp gaps; in two-column mode
                        // the third tile wraps to a new row.
                        FlowRow(
                            Modifier.widthIn(max = 864.dp),
                            horizontalArrangement = Arrangement.spacedBy(spacing),
                            verticalArrangement = Arrangement.spacedBy(spacing),
                            maxItemsInEachRow = columns,
                        ) {
                                CinemaArtworkTile(
                                    image = R.drawable.cinema_lampa_compact,
                                    label = "Lampa",
                                    modifier = Modifier.width(width),
                                ) { section = "LAMPA" }
                                CinemaArtworkTile(
                                    image = R.drawable.cinema_night_compact,
                                    label = "Ночь",
                                    modifier = Modifier.width(width),
                                ) { section = "NATIVE" }
                                CinemaArtworkTile(
                                    image = R.drawable.cinema_anime_compact,
                                    label = "Аниме",
                                    modifier = Modifier.width(width),
                                ) { section = "ANIME" }
                        }
                    }
                    TvActionButton(
                        "Торренты · TorrServer",
                        Modifier.widthIn(max = 280.dp),
                    ) { section = "TORRENTS" }
                }
            }
        }
    }
}

/**
 * Shows the Lampa playback settings, then one button per CinemaDestination, with the stored choice
 * highlighted.
 */
@Composable
fun CinemaEntryPreferences() {
    val context = LocalContext.current
    var selected by remember { mutableStateOf(CinemaEntrySettings.read(context)) }
    LampaPlaybackSettings()
    Spacer(Modifier.height(12.dp))
    Text("При открытии Кино", color = tvMuted)
    CinemaDestination.entries.forEach { destination ->
        TvActionButton(destination.title, Modifier.fillMaxWidth(), selected == destination) {
            // Persists first, then moves the highlight; NightEntryContent reads this value as its
            // initial section.
            CinemaEntrySettings.write(context, destination)
            selected = destination
        }
    }
}

@Composable
private fun CinemaArtworkTile(
    image: Int,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Zero padding lets the artwork fill the tile; the label is used only as the image's content
    // description.
    TvTile(
        modifier,
        onClick,
        contentPadding = 0.dp,
        focusGlow = true,
        cornerRadius = 14.dp,
    ) {
        // Fit keeps the whole picture visible inside the 16:9 box.
        Image(
            painter = painterResource(image),
            contentDescription = label,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            contentScale = ContentScale.Fit,
        )
    }
}
