/*
 * Builds a phone catalogue screen as one lazy vertical grid: four full-width rows hold the header,
 * the section tabs, the filter buttons and a status block, then come one poster tile per movie and
 * an optional load-more button. Everything shown arrives as parameters, and every tap or edit goes
 * back out through a callback, so the caller owns the scroll state, the text, the filters and the
 * movie list. animeMode changes the title and leaves two section tabs out.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun NightMobileCatalogue(
    grid: LazyGridState, rows: List<CinemaMovie>, state: NightMediaState,
    section: String, input: String, query: String, year: String, genre: String, sort: String, local: Boolean,
    onBack: () -> Unit, onSettings: () -> Unit, onInput: (String) -> Unit, onSection: (String) -> Unit,
    onPicker: (String) -> Unit, onRefresh: () -> Unit, onMore: () -> Unit, onMovie: (CinemaMovie) -> Unit,
    animeMode: Boolean = false,
) {
    // Adaptive columns fit as many cells of at least 145 dp as the width allows. For example, 360
    // dp minus 24 dp of padding leaves 336 dp, and (336 + 12) / (145 + 12) rounds down to 2
    // columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(145.dp),
        modifier = Modifier
            .fillMaxSize()
            .nightCinemaBackdrop()
            .testTag("night_mobile_grid"),
        state = grid,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // maxLineSpan makes this item fill a whole grid line whatever the column count, and the
        // three items after it do the same.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (animeMode) "АНИМЕ" else "НОЧЬ | Кино",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TvActionButton("Назад", Modifier.weight(1f), onClick = onBack)
                    TvActionButton("Настройки", Modifier.weight(1f), onClick = onSettings)
                }
                // input is the raw text in the field and is kept apart from query, which drives
                // the heading below. The caller decides when an edit becomes a new query.
                A4TextInput(
                    value = input,
                    onValueChange = onInput,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Поиск") },
                )
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val names = if (animeMode) listOf(
                    "Новинки","Популярное","Фильмы","Сериалы","Коллекция","Позже","Продолжить",
                ) else listOf("Новинки","Популярное","Фильмы","Сериалы","Мультфильмы","Аниме","Коллекция","Позже","Продолжить")
                // A tab is highlighted only when section equals its label exactly. A section name
                // missing from the list therefore highlights no tab.
                items(names) { item -> TvActionButton(item, selected = section == item) { onSection(item) } }
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A blank year or genre is shown as "Все". onPicker gets the Russian picker name
                // as a plain string, so the caller has to match these exact strings.
                item { TvActionButton("Год: ${year.ifBlank { "Все" }}") { onPicker("Год") } }
                item { TvActionButton("Жанр: ${genre.ifBlank { "Все" }}") { onPicker("Жанр") } }
                item { TvActionButton(sort) { onPicker("Сортировка") } }
                item { TvActionButton("Обновить", onClick = onRefresh) }
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A non-blank query takes the place of the section name in the heading.
                Text(if (query.isBlank()) section else "Поиск: $query", color = Color.White, fontSize = 22.sp)
                if (state.loading) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = NightCinemaRed)
                }
                if (state.message.isNotBlank()) Text(state.message, color = tvMuted, fontSize = 14.sp)
                // The empty-list hint appears only when nothing is loading and there is no
                // message. Both the progress bar and the message take priority over it, and local
                // picks which hint text is used.
                if (rows.isNotEmpty()) {
                    Text("${rows.size} в подборке", color = tvMuted, fontSize = 13.sp)
                } else if (!state.loading && state.message.isBlank()) {
                    Text(if (local) "Здесь появятся сохранённые фильмы." else "По этому запросу ничего не найдено.", color = tvMuted)
                }
            }
        }
        // The "movie:" prefix keeps these keys apart from any other item keys. Lazy grid keys must
        // be unique, so each id may appear only once in rows.
        items(rows, key = { "movie:${it.id}" }) { movie ->
            Box(Modifier.testTag("night_movie_${movie.id}"), contentAlignment = Alignment.TopStart) {
                CinemaPosterTile(sourceCatalogueCard(movie), null) { onMovie(movie) }
            }
        }
        // The load-more row never appears for local lists. While loading, only its label changes
        // and it stays clickable, so onMore can be called again before a load finishes.
        if (state.hasMore && !local) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                TvActionButton(if (state.loading) "Загрузка…" else "Загрузить ещё", Modifier.fillMaxWidth(), onClick = onMore)
            }
        }
    }
}
