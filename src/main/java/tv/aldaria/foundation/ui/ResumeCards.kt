/*
 * Builds two "continue watching" tiles, one for a live channel and one for a movie, on top of one
 * shared card layout. ResumeChannelCard and ResumeMovieCard turn their input into artwork, text
 * lines and an optional progress fraction. They pass these to ResumeCard as slot lambdas.
 * ResumeCard measures its own width to set a compact flag, and each text slot receives that flag
 * to choose its font sizes. Progress is drawn as MobileProgress on touch UIs and as the
 * ten-segment ResumeProgress otherwise.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ResumeChannelCard(
    entry: ChannelEntry?,
    epg: EpgView,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // Collecting the profile revision recomposes the card when profile data changes. Using it as a
    // remember key makes the stored watch time get read again.
    val profile by LocalProfile.revision.collectAsState()
    // The watch time is 0 when there is no entry. The label then falls back to its no-history
    // text, because the line shows minutes only when the value is above 0. The minutes come from
    // integer division by 60, so 150 becomes 2.
    val previous = remember(profile, entry) {
        entry?.let { LocalProfile.previous(context, it.key) } ?: 0L
    }
    // The clock is kept in snapshot state, so each write recomposes the card and the current
    // programme's progress is computed again.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks the clock so the progress of the current programme stays up to date.
    LaunchedEffect(epg.current?.startTime) {
        // The loop runs until the effect leaves composition, or until the current programme's
        // start time changes, which restarts the effect. The shown progress can therefore lag by
        // up to 15 seconds.
        while (true) {
            delay(15_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    ResumeCard(
        modifier = modifier,
        movie = false,
        onClick = onClick,
        art = { artModifier ->
            ChannelArtwork(
                url = epg.logo.ifBlank { entry?.channel?.logo.orEmpty() },
                name = entry?.channel?.name ?: "ТВ",
                modifier = artModifier.aspectRatio(1f),
            )
        },
        body = { compact ->
            ResumeLine("Смотрели канал", if (compact) 12 else 16, bold = true)
            ResumeLine(
                if (previous > 0) "Время просмотра · ${previous / 60} мин" else "Нет истории просмотра",
                if (compact) 10 else 12,
            )
            ResumeLine(
                entry?.channel?.name ?: "Выберите канал",
                if (compact) 14 else 18,
                bold = true,
                lines = 2,
            )
            ResumeLine(
                epg.current?.title ?: "EPG отсутствует",
                if (compact) 11 else 13,
                lines = 2,
            )
        },
        info = { compact ->
            ResumeLine("Далее", if (compact) 10 else 12)
            ResumeLine(
                epg.next?.title ?: "Нет данных",
                if (compact) 11 else 13,
                bold = true,
                lines = 2,
            )
            epg.next?.let {
                // SimpleDateFormat uses the default time zone, so the next programme's start is
                // shown in local wall-clock time. A new formatter is created on each recomposition
                // of this slot.
                val time = SimpleDateFormat("HH:mm", a4UiLocale())
                    .format(Date(it.startTime))
                ResumeLine(time, if (compact) 11 else 13)
            }
        },
        progress = epg.current?.progress(now.longValue),
    )
}

@Composable
fun ResumeMovieCard(
    movie: JSONObject?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // A missing key, NaN or an infinite value becomes 0, and negative values are clamped to 0. The
    // duration below follows the same rule.
    val position = movie?.optDouble("a4_position", 0.0)
        ?.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
    val duration = movie?.optDouble("a4_duration", 0.0)
        ?.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
    // Remaining minutes are shown only when the duration exceeds the position. For example, 5400
    // and 1800 give (3600 / 60) = 60. Progress is null when the duration is 0, so no bar is drawn.
    // A position past the duration gives a fraction above 1, which ResumeProgress clamps.
    ResumeCard(
        modifier = modifier,
        movie = true,
        onClick = onClick,
        art = { artModifier ->
            if (movie != null) {
                // The a4_poster value wins. Otherwise a non-blank poster_path is appended to the
                // fixed image base, and if both are blank the URL is an empty string.
                MediaPoster(
                    url = movie.optString("a4_poster").ifBlank {
                        movie.optString("poster_path")
                            .takeIf(String::isNotBlank)
                            ?.let { "https://image.tmdb.org/t/p/w185$it" }
                            .orEmpty()
                    },
                    name = LampaMemory.title(movie),
                    modifier = artModifier.aspectRatio(2f / 3f),
                )
            } else {
                // A play icon is drawn as a placeholder when no movie is given. It uses the same
                // 2:3 ratio as a poster, so the layout keeps its shape.
                TvIcon(
                    TvSymbol.PLAY,
                    Color(0xFFD4A9FF),
                    artModifier.aspectRatio(2f / 3f),
                )
            }
        },
        body = { compact ->
            ResumeLine("Ваш фильм", if (compact) 12 else 16, bold = true)
            ResumeLine(
                movie?.let(LampaMemory::title) ?: "Выберите фильм",
                if (compact) 14 else 18,
                bold = true,
                lines = 2,
            )
            ResumeLine(
                if (position > 0) "Остановились: ${timeLabel(position)}"
                else "Откройте раздел Кино",
                if (compact) 10 else 12,
            )
            ResumeLine(
                "▶ Продолжить",
                if (compact) 12 else 14,
                bold = true,
            )
        },
        info = { compact ->
            ResumeLine("Осталось", if (compact) 10 else 12)
            ResumeLine(
                if (duration > position) "${((duration - position) / 60).toInt()} мин"
                else "—",
                if (compact) 12 else 15,
                bold = true,
            )
            movie?.optDouble("vote_average", 0.0)
                ?.takeIf { it > 0 && it.isFinite() }
                ?.let {
                    // A rating is shown only when it is positive and finite. The Russian locale
                    // makes the decimal separator a comma, so 7.46 is shown as "7,5".
                    ResumeLine(
                        "★ ${"%.1f".format(Locale("ru"), it)}",
                        if (compact) 11 else 13,
                    )
                }
        },
        progress = duration.takeIf { it > 0 }?.let { (position / it).toFloat() },
    )
}

private fun timeLabel(seconds: Double): String {
    // Fractional seconds are dropped and only hours and minutes are printed. For example, 3725.9
    // becomes 3725, which prints as "01:02". Hours do not wrap, so 90000 prints as "25:00".
    val total = seconds.toLong()
    return "%02d:%02d".format(Locale.ROOT, total / 3600, (total / 60) % 60)
}

@Composable
private fun ResumeLine(
    text: String,
    compactSize: Int,
    bold: Boolean = false,
    lines: Int = 1,
) {
    // Bold lines are white and the other lines are muted. On touch UIs the line height is 2 sp
    // larger than the font size.
    Text(
        text = text,
        color = if (bold) Color.White else tvMuted,
        fontSize = compactSize.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        lineHeight = if (touchUi()) (compactSize + 2).sp else compactSize.sp,
        maxLines = lines,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun ResumeCard(
    movie: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    art: @Composable (Modifier) -> Unit,
    body: @Composable (Boolean) -> Unit,
    info: @Composable (Boolean) -> Unit,
    progress: Float?,
) {
    TvTile(
        modifier = modifier,
        onClick = onClick,
        contentPadding = if (touchUi()) 10.dp else 8.dp,
        accent = Color(if (movie) 0xFF754C94 else 0xFF3A608F),
        bordered = true,
        cornerRadius = 12.dp,
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The card is always compact when the UI is not touch. On touch it is compact only
            // when narrower than 400 dp.
            val compact = !touchUi() ||
                maxWidth < 400.dp
            // The non-touch cases come first, so the compact and else branches apply only on
            // touch. There, a narrow card gets 62 dp and a wide one gets 94 dp.
            val artWidth = when {
                !touchUi() && movie -> 64.dp
                !touchUi() -> 80.dp
                compact -> 62.dp
                else -> 94.dp
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                art(Modifier.width(artWidth))
                // The weight lets the text area take whatever width is left after the fixed-width
                // artwork and the spacing.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            body(compact)
                        }
                        // The info column has a fixed width, and the weighted body column beside
                        // it shrinks to make room.
                        Column(
                            Modifier.width(if (compact) 62.dp else 116.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            info(compact)
                        }
                    }
                    // No progress bar is drawn when the caller passes null. The channel card does
                    // this when there is no current programme.
                    progress?.let {
                        if (touchUi()) MobileProgress(it, Modifier.fillMaxWidth())
                        else ResumeProgress(it, Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

@Composable
private fun ResumeProgress(progress: Float, modifier: Modifier) {
    // The value is clamped to 0..1, so a fraction outside that range still draws a valid bar and
    // percentage.
    val safe = progress.coerceIn(0f, 1f)
    val accent = epgProgressColor()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(10) { segment ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(5.dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(Color.White),
                ) {
                    // Each of the ten segments covers a tenth of the range. For example, 0.37
                    // scales to 3.7: segments 0 to 2 fill completely, segment 3 fills to 0.7, and
                    // the rest fill to 0.
                    val fill = (safe * 10f - segment).coerceIn(0f, 1f)
                    // Empty segments skip the inner box and show only the white background.
                    if (fill > 0f) {
                        Box(
                            Modifier
                                .fillMaxWidth(fill)
                                .fillMaxHeight()
                                .background(accent),
                        )
                    }
                }
            }
        }
        // The percentage is truncated rather than rounded, so 0.379 shows as 37%.
        Text(
            "${(safe * 100f).toInt()}%",
            color = accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
