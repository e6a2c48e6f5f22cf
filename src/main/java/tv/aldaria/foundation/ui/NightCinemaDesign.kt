/*
 * Supplies the dark red styling and composables for the «НОЧЬ | Кино» area of a TV interface: a
 * gradient backdrop, a consent gate, section and sidebar tiles, a choice dialog and a theme
 * wrapper. NightCinemaGate returns false while it draws its consent dialog, so content drawn only
 * when it returns true stays hidden until consent is recorded. NightCinemaTheme marks its subtree
 * through LocalNightCinema and recolors MaterialTheme. The tiles build on TvTile and
 * TvActionButton, with icon marks picked by exact title match.
 */
package tv.aldaria.foundation.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared accent for selected tile accents, marks, the underline bar and the theme's primary color.
 */
internal val NightCinemaRed = Color(0xFFE63346)

/**
 * Reads false outside NightCinemaTheme, which provides true; being static, a change of the
 * provided value recomposes the whole subtree rather than only its readers.
 */
internal val LocalNightCinema = staticCompositionLocalOf { false }

/**
 * Three-stop vertical gradient drawn behind the consent gate; it appends a background to the
 * receiver rather than replacing it.
 */
internal fun Modifier.nightCinemaBackdrop(): Modifier =
    background(
        Brush.verticalGradient(
            listOf(Color(0xFF210B13), Color(0xFF09090C), Color(0xFF100A0F)),
        ),
    )

/** Shows the consent dialog until it has been accepted; returns true once access is granted. */
@Composable
internal fun NightCinemaGate(onBack: () -> Unit): Boolean {
    // The early return skips both the dialog and the BackHandler, so once consent is recorded the
    // back key goes to other handlers. The gate only stops showing once
    // NightCinemaConsent.accepted is read again in a later composition.
    if (NightCinemaConsent.accepted) return true
    // Registered only while the gate is showing, so the back key calls onBack here instead of
    // reaching handlers further out.
    BackHandler(onBack = onBack)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .nightCinemaBackdrop(),
    ) {
        // An outside tap and the Назад button both route to onBack; within this dialog, only the
        // confirm button records consent.
        AlertDialog(
            onDismissRequest = onBack,
            title = { Text("Открыть раздел «НОЧЬ | Кино»?") },
            text = {
                Text(
                    "Здесь находятся фильмы и сериалы для взрослых.",
                    lineHeight = 18.sp,
                )
            },
            confirmButton = {
                TvActionButton(
                    "Перейти",
                    onClick = {
                        NightCinemaConsent.accept()
                    },
                )
            },
            dismissButton = {
                TvActionButton("Назад", onClick = onBack)
            },
            containerColor = Color(0xFF171218),
            titleContentColor = Color.White,
            textContentColor = Color(0xFFD5CBD0),
        )
    }
    // False tells the caller to draw nothing else on this pass; the backdrop Box already fills the
    // screen.
    return false
}

@Composable
internal fun NightCinemaSection(
    title: String,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Exact string match, so a title with other spacing or case falls to the default: "Избранное"
    // gives "♡", while an unlisted title gives "◉". "НОЧЬ | Кино" and "Каталог" share "◒".
    val mark = when (title) {
        "НОЧЬ | Кино" -> "◒"
        "Сериалы" -> "▥"
        "Каталог" -> "◒"
        "Мультфильмы" -> "✦"
        "Аниме" -> "✧"
        "Для вас" -> "♥"
        "Высокий рейтинг" -> "★"
        "Избранное" -> "♡"
        "Продолжить" -> "▶"
        else -> "◉"
    }
    // Handed to TvTile as its accent: the shared red when selected, a darker tone otherwise.
    val accent = if (selected) NightCinemaRed else Color(0xFF531726)
    TvTile(
        modifier = modifier,
        onClick = onClick,
        selected = selected,
        cornerRadius = 12.dp,
        bordered = true,
        contentPadding = 14.dp,
        accent = accent,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The mark swaps colors with selection: white on the red-accented selected tile, red
            // otherwise.
            Text(
                mark,
                color = if (selected) Color.White else NightCinemaRed,
                fontSize = 27.sp,
                fontWeight = FontWeight.Bold,
            )
            Text("CINEMA", color = Color(0xFFA36C77), fontSize = 9.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            title,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
        )
        Spacer(Modifier.height(5.dp))
        // Underline bar that doubles from 22 to 44 dp when selected, a second selection cue beside
        // TvTile's own.
        Box(
            Modifier
                .width(if (selected) 44.dp else 22.dp)
                .height(2.dp)
                .background(NightCinemaRed),
        )
    }
}

@Composable
internal fun NightCinemaTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalNightCinema provides true) {
        // Copies the enclosing colorScheme, so every role not overridden here keeps the outer
        // theme's value.
        MaterialTheme(
            colorScheme = MaterialTheme.colorScheme.copy(
                primary = NightCinemaRed,
                onPrimary = Color.White,
                secondary = Color(0xFFF27883),
                background = Color(0xFF09090C),
                onBackground = Color.White,
                surface = Color(0xFF171218),
                onSurface = Color.White,
            ),
            content = content,
        )
    }
}

@Composable
internal fun NightChoiceDialog(
    title: String,
    values: List<String>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Picking a value calls onSelect but never onDismiss, so closing the dialog after a pick is
    // left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = Color.White) },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Items are keyed by index, and each click reads values[index]. Duplicate strings
                // therefore yield separate buttons that report the same value, and an empty list
                // leaves only the Назад button.
                items(values.size) { index ->
                    val value = values[index]
                    TvActionButton(
                        value,
                        Modifier.fillMaxWidth(),
                        onClick = { onSelect(values[index]) },
                    )
                }
            }
        },
        confirmButton = { TvActionButton("Назад", onClick = onDismiss) },
        containerColor = Color(0xFF171218),
    )
}

@Composable
internal fun NightSidebarButton(title: String, selected: Boolean, onClick: () -> Unit) {
    // Unlisted titles get "♡". Some entries use letters rather than a glyph, e.g. "Full HD" shows
    // "HD".
    val mark = when (title) {
        "Главная" -> "⌂"
        "Фильмы" -> "▰"
        "4К Ultra HD" -> "4К"
        "Новинки" -> "☆"
        "Full HD" -> "HD"
        "Аниме" -> "♨"
        "Мультфильмы" -> "✦"
        "Сериалы" -> "▥"
        else -> "♡"
    }
    TvTile(
        onClick = onClick,
        selected = selected,
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 11.dp,
        bordered = true,
        contentPadding = 10.dp,
        accent = if (selected) NightCinemaRed else Color(0xFF302128),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The fixed 26 dp width keeps titles aligned whether the mark is one glyph or two
            // letters such as "4К".
            Text(
                mark,
                color = if (selected) NightCinemaRed else Color(0xFFCAC0C4),
                fontSize = 17.sp,
                modifier = Modifier.width(26.dp),
            )
            Text(
                title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
