/*
 * Renders the in-app help screen as one vertically scrollable column of Russian-language text,
 * picking either the release-note sections or the general help sections from the news flag. Each
 * section is a title/body pair; the list is turned directly into a bold white heading followed by
 * a smaller grey body paragraph. The only state kept across recompositions is the scroll position;
 * the section list itself is rebuilt on each composition.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// news = true shows the release notes, otherwise the general help sections
@Composable
fun AppHelpContent(news: Boolean) {
    // Each entry is a Pair of heading and body text, and list order is display order. Titles are
    // not used as keys, so the same title ("Lampa") can appear in both lists without conflict. To
    // add a section, append another pair to the matching branch.
    val sections =
        if (news) listOf(
            "Версия 1.1.3" to "Выбор источников Lampa на ТВ открывается в отдельном окне. Первый источник выделен сразу: используйте Вверх, Вниз и ОК. Упрощена обработка пульта.",
            "Кино" to "Фильмы и сериалы доступны в Lampa и Ночи. Для аниме есть отдельный раздел с поиском, выбором серии и продолжением просмотра.",
            "Юла" to "Скажите «что ты умеешь», чтобы получить подсказку. Голосовые ответы можно выключить. При неоднозначном названии Юла предложит варианты; команда «отмена» сбрасывает выбор.",
            "Lampa" to "На странице источника нажмите Вверх от первого фильма или серии, чтобы перейти к выбору источника. Влево и Вправо переключают кнопки, ОК открывает список, Вниз возвращает к видео.",
        ) else listOf(
            "Пульт · основные кнопки" to "Стрелки перемещают выделение. Короткое ОК выбирает плитку. Назад закрывает окно или возвращает на предыдущую страницу. Долгое ОК на плейлисте открывает его меню.",
            "ТВ · плейлисты" to "Добавьте ссылку или файл. Выберите плейлист, затем категорию и канал. В настройках можно выбрать устройство, сетку, размер текста и цвета.",
            "ТВ · просмотр" to "Откройте панель управления для избранного, общего избранного, EPG, качества и звука. Панель скрывается автоматически. Архив доступен только у каналов, где его предоставляет плейлист.",
            "EPG · напоминания" to "В списке EPG выберите будущую передачу стрелками. Info или Menu открывает выбор напоминания. При срабатывании ОК открывает канал; Назад — Не буду смотреть! Все напоминания доступны в верхней строке.",
            "Телефон · жесты" to "В плеере вертикальный жест у левого края регулирует яркость, у правого — громкость. Горизонтальный свайп переключает каналы. Обычное касание не должно изменять громкость или яркость.",
            "НОЧЬ | Кино" to "Поиск находится сверху. Слева категории, справа постеры. В Коллекции доступны Избранное и Посмотреть позже. Продолжить просмотр открывает историю. Мультфильмы и аниме разделены. Фильтры качества, жанра и года применяются к загруженной проверенной подборке.",
            "Кино · фильмография" to "Откройте Фильмографию, выберите актёра по фото или найдите по имени. После выбора загружаются доступные фильмы. Наличие карточки в интернете само по себе не означает наличия потока.",
            "Lampa" to "Это отдельный вариант просмотра. Отключение плагина сохраняется. Панель закрытия вызывается Info или Menu и скрывается через 4 секунды.",
            "AI · клавиатура и голос" to "Введите запрос или нажмите Микрофон. Можно искать по названию, актёру, программе ТВ. Возможности поиска по описанию зависят от данных каталога.",
            "Профили и лицензия" to "Детский профиль ограничивает контент. Лицензия привязана к устройству. Обновление приложения не начинает оплаченный срок заново.",
            "Обновления" to "Огнёк Есть новая версия открывает раздел обновления. Установка требует подтверждения Android. Интернет-сбой не блокирует остальные функции приложения.",
        )
    // Both Texts of a section are direct children of this Column, so spacedBy(14.dp) puts the same
    // 14 dp gap between a title and its body as between one section and the next. The
    // rememberScrollState keeps the scroll offset across recompositions.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The Pair is destructured into heading and body, so each section adds two children. The
        // news list gives 8 children and the help list gives 22.
        sections.forEach { (title, text) ->
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // 0xFFCBD1DA is an ARGB value whose FF alpha makes the grey fully opaque. A lineHeight
            // of 21.sp is 1.5 times the 14.sp font size.
            Text(text, color = Color(0xFFCBD1DA), fontSize = 14.sp, lineHeight = 21.sp)
        }
    }
}
