package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.aldaria.foundation.R

/** One section tile of the home screen: the TV emblem or, on touch screens, its artwork. */
private class HomeSection(val title: String, val accent: Color, val artwork: Int, val open: () -> Unit)

/**
 * Главная: разделы, продолжение просмотра, подборки, детские разделы для детского профиля,
 * профиль, Юла, лицензия, настройки и уведомление об обновлении.
 */
@Composable
fun A4HomeScreen(
    onSettings: () -> Unit,
    onTv: () -> Unit,
    onCinema: () -> Unit,
    onAi: () -> Unit,
    onSearch: () -> Unit,
    onLastChannel: () -> Unit,
    onContinueMovie: () -> Unit,
    onProfiles: () -> Unit,
    onSimilar: () -> Unit,
    onRecommendationPick: (String) -> Unit,
    onOpenChildSection: (String) -> Unit,
    onActivation: () -> Unit,
    onYula: () -> Unit,
) {
    val context = LocalContext.current
    val touch = touchUi()
    val revision by LocalProfile.revision.collectAsState()
    val cinemaRevision by CinemaState.revision.collectAsState()
    val profile = remember(revision) { AiProfiles.active(context) }
    val last = remember(profile) { LastAllowedChannel(ChannelLibrary(context), context, profile).find() }
    val movie = remember(profile, cinemaRevision) { CinemaPlaybackHistory.unfinished(context, profile) }
    val shelf = remember(profile, cinemaRevision) { CinemaShelf.read(context, profile) }
    LampaStarterShelf(profile)
    NightStarterShelf(profile)
    Column(
        Modifier.fillMaxSize().nightBackdrop().verticalScroll(rememberScrollState())
            .padding(if (touch) 12.dp else 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BrandLogo()
            Spacer(Modifier.weight(1f))
            UpdateNotice(compact = true)
            ArtworkTile(ProfileAppearance.avatar(context), Modifier.size(52.dp), ContentScale.Crop, onClick = onProfiles)
            YulaHomeButton(onYula)
            TvActionButton("Лицензия", onClick = onActivation)
            TvActionButton("Настройки", onClick = onSettings)
        }
        if (profile == ViewerKind.CHILD) {
            // A child profile sees its catalogue sections instead of the adult sections.
            ChildSection.entries.chunked(if (touch) 2 else 5).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { section ->
                        ArtworkTile(section.artwork, Modifier.weight(1f).aspectRatio(1f), ContentScale.Crop, onClick = { onOpenChildSection(section.name) }) {
                            MobileTileLabel(section.title, Modifier.align(Alignment.BottomCenter).padding(8.dp), Color.White, 18.sp, 1, true, 12.sp)
                        }
                    }
                }
            }
            return@Column
        }
        val sections = listOf(
            HomeSection("ТВ", Color(0xFF2F80ED), R.drawable.art68_mobile_tv, onTv),
            HomeSection("Кино", Color(0xFFE0493B), R.drawable.art68_mobile_cinema, onCinema),
            HomeSection("AI", Color(0xFF9B51E0), R.drawable.art68_mobile_ai, onAi),
            HomeSection("Поиск", Color(0xFF27AE60), R.drawable.art68_mobile_search, onSearch),
        )
        sections.chunked(if (touch) 2 else 4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { section ->
                    if (touch) {
                        ArtworkTile(section.artwork, Modifier.weight(1f).aspectRatio(1.4f), ContentScale.Crop, onClick = section.open) {
                            MobileTileLabel(section.title, Modifier.align(Alignment.BottomStart).padding(10.dp), Color.White, 20.sp, 1, true, 12.sp)
                        }
                    } else {
                        TvTile(Modifier.weight(1f).height(150.dp), onClick = section.open, accent = section.accent) {
                            HomeEmblem(section.title, section.accent, Modifier.size(72.dp))
                            Text(section.title, color = Color.White, fontSize = 20.sp)
                        }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ResumeChannelCard(last, remember(last) { last?.let { EpgHub.view(context, it) } ?: EpgView() }, Modifier.weight(1f), onLastChannel)
            ResumeMovieCard(movie, Modifier.weight(1f), onContinueMovie)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Подборка для вас", color = Color.White, fontSize = 18.sp)
            TvActionButton("Найди что-то интересное", onClick = onSimilar)
        }
        // The cinema entry opens a pick by its title.
        shelf.map(LampaMemory::title).filter(String::isNotBlank).distinct().take(if (touch) 6 else 10).chunked(if (touch) 2 else 5).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { title -> TvActionButton(title, Modifier.weight(1f)) { onRecommendationPick(title) } }
            }
        }
    }
}
