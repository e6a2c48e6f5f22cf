/*
 * Five child sections, each with a display title and tile artwork.
 */
package tv.aldaria.foundation.ui

import androidx.annotation.DrawableRes

import tv.aldaria.foundation.R

/**
 * ChildCinema saves the entry name in each card, so renaming an entry orphans saved approvals.
 */
enum class ChildSection(val title: String, @DrawableRes val artwork: Int) {
    ADVENTURE("Приключения", R.drawable.art56_section_adventure),
    TECHNOLOGY("Техника", R.drawable.art56_section_technology),
    MAGIC("Волшебство", R.drawable.art56_section_magic),
    ANIMALS("Животные", R.drawable.art56_section_animals),
    ANIME("Аниме", R.drawable.art56_section_anime)
}
