/*
 * Picks a category logo by matching a keyword from the category name against the names of channels
 * that have logos.
 */
package tv.aldaria.foundation.ui

class GroupArtworkIndex(entries: List<ChannelEntry>) {
    private data class Item(val name: String, val group: String, val logo: String)

    /**
     * Names go through categoryText with spaces removed, so they compare with the space-free key.
     */
    private val channels = entries.filter { it.channel.logo.isNotBlank() }.map {
        Item(categoryText(it.channel.name).replace(" ", ""), it.channel.group, it.channel.logo)
    }
    /**
     * Words too common to identify a brand; they are dropped from the key.
     */
    private val generic = setOf(
        "кино", "фильмы", "фильм", "каналы", "группа", "киноплюс", "киноплус",
        "плюс", "plus", "cinema", "movies", "movie", "film", "films",
        "hd", "fhd", "uhd", "4k", "4к", "tv", "тв", "спорт", "детские",
        "познавательные", "наука", "новости", "музыка", "18", "xxx", "ххх", "anal"
    )

    // Picks the logo shared by most channels whose name contains the category's brand word,
    // preferring logos used within the same group and by exact brand matches.
    fun logoFor(name: String): String {
        val emblem = categoryEmblemKind(name)
        // Flag, adult and 4k categories never get a logo.
        if (emblem.startsWith("flag:") || emblem in listOf("adult", "adult-private", "4k")) return ""
        val key = categoryText(name).split(' ').filterNot { it in generic }.joinToString("")
        // Keys shorter than three characters, except mm and ms, give no logo.
        if (key.length < 3 && key !in setOf("mm", "ms")) return ""
        return channels.filter { it.name.contains(key) }
            .groupBy { it.logo }
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, List<Item>>> { it.value.size }
                .thenByDescending { group -> group.value.count { it.group == name } }
                .thenByDescending { group -> group.value.count { it.name == key } })
            .firstOrNull()
            ?.key.orEmpty()
    }
}
