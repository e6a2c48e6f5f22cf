/*
 * Keeps cinema settings in shared preferences. One shared store holds the source list, enabled
 * flags and quality cap. A store per viewer kind holds favorites, watch history, playback
 * positions and the last season, episode, translation and audio. Custom sources are a JSON array
 * under "sources", merged after the six built-in ones, and imported files are saved as JSON in app
 * storage and registered as json sources. Writes end with CinemaState.changed(), and movie lists
 * are filtered through allowed().
 */
package tv.aldaria.foundation.ui

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * viewer picks the per-profile store and is fixed at construction, while allowed() asks AiProfiles
 * for the active profile on each call.
 */
class CinemaStore(
    private val c: Context,
    private val viewer: ViewerKind = AiProfiles.active(c),
) {
    private val p = c.getSharedPreferences("a4_cinema_sources", Context.MODE_PRIVATE)
    private fun profile() = c.getSharedPreferences("a4_cinema_${viewer.name}", Context.MODE_PRIVATE)

    fun sources(): List<CinemaSource> {
        val built = listOf(
            CinemaSource("night_tmdb", "TMDB · Русский каталог", "night_tmdb", "https://tmdb.elfhosted.com/ru-RU"),
            CinemaSource("night_cinemeta", "Cinemeta · Резервный каталог", "night_cinemeta", "https://v3-cinemeta.strem.io"),
            CinemaSource("cdnvideohub", "CDNVideoHub · Просмотр", "cdnvideohub"),
            CinemaSource("collaps", "Collaps · Просмотр", "collaps"),
            CinemaSource("aniliberty", "Аниме", "aniliberty"),
            CinemaSource("animevost", "Аниме", "animevost"),
        )
        // Unreadable stored JSON gives an empty list, and entries missing id, name, type or url
        // are skipped instead of failing the call.
        val arr = runCatching { JSONArray(p.getString("sources", "[]")) }.getOrElse { JSONArray() }
        val custom = (0 until arr.length()).mapNotNull {
            runCatching { val o = arr.getJSONObject(it); CinemaSource(o.getString("id"), o.getString("name"), o.getString("type"), o.getString("url")) }.getOrNull()
        }.filter { it.type in listOf("m3u", "json", "msx") }
        // Only m3u, json and msx custom entries survive, and distinctBy keeps the first
        // occurrence, so a custom entry with a built-in id is dropped.
        val sources = (built + custom).distinctBy { it.id }
        // Один раз включаем все источники по умолчанию.
        if (!p.getBoolean("json_sources_default_118", false)) {
            p.edit().apply {
                sources.forEach { putBoolean("enabled:${it.id}", true) }
                putBoolean("json_sources_default_118", true)
            }.apply()
        }
        // aniliberty and animevost are always reported enabled, and any other source with no
        // stored flag counts as enabled.
        return sources.map { it.copy(enabled = it.type in listOf("aniliberty", "animevost") ||
            p.getBoolean("enabled:${it.id}", true)) }
    }

    fun enable(id: String, on: Boolean) { p.edit().putBoolean("enabled:$id", on).apply(); CinemaState.changed() }
    fun add(name: String, type: String, url: String) {
        val value = cinemaUrl(url)
        val arr = JSONArray(p.getString("sources", "[]"))
        // The id depends only on type and normalized URL, so adding the same address again under
        // another name throws.
        val id = stableKey(type + value)
        repeat(arr.length()) { if (arr.getJSONObject(it).getString("id") == id) throw IllegalArgumentException("Этот источник уже добавлен") }
        arr.put(JSONObject().put("id", id).put("name", name.ifBlank { "Моя медиатека" }).put("type", type).put("url", value))
        p.edit().putString("sources", arr.toString()).apply(); CinemaState.changed()
    }
    fun importFile(name: String, type: String, text: String) {
        require(type in listOf("m3u", "json", "msx"))
        // The id comes from the file text, so importing identical content twice gives the same id
        // and the same file name.
        val id = stableKey(text)
        val file = File(c.filesDir, "cinema_import_$id.json")
        val safeName = name.ifBlank { "Мой файл" }
        val source = CinemaSource(id, safeName, type)
        val movies = CinemaRepository.parse(source, text)
        if (movies.isEmpty()) throw IllegalArgumentException("В файле нет фильмов")
        // Movies are written before the duplicate check below, so a repeated import rewrites the
        // same file and then throws.
        val arr = JSONArray(); movies.forEach { arr.put(movieJson(it).put("id", it.id)) }; file.writeText(arr.toString())
        val sources = JSONArray(p.getString("sources", "[]"))
        repeat(sources.length()) { if (sources.getJSONObject(it).getString("id") == id) throw IllegalArgumentException("Файл уже добавлен") }
        // The entry is registered as json whatever the input type and points at the saved file, so
        // later loads read the stored JSON.
        sources.put(JSONObject().put("id", id).put("name", safeName).put("type", "json").put("url", file.toURI().toString()))
        p.edit().putString("sources", sources.toString()).apply(); CinemaState.changed()
    }
    fun remove(id: String) {
        val arr = JSONArray(p.getString("sources", "[]")); val next = JSONArray()
        repeat(arr.length()) { if (arr.getJSONObject(it).getString("id") != id) next.put(arr.getJSONObject(it)) }
        // Dropping the enabled flag lets a later source with this id start enabled again.
        p.edit().putString("sources", next.toString()).remove("enabled:$id").apply(); CinemaState.changed()
    }
    fun cap(): Int = p.getInt("quality", 0)
    fun cap(value: Int) { p.edit().putInt("quality", value).apply(); CinemaState.changed() }
    fun favorite(m: CinemaMovie) = profile().getStringSet("favorites", emptySet()).orEmpty().contains(m.id)
    fun toggleFavorite(m: CinemaMovie) {
        val prefs = profile()
        // The result of getStringSet is copied into a new mutable set before editing, because that
        // set must not be modified.
        val ids = prefs.getStringSet("favorites", emptySet()).orEmpty().toMutableSet()
        // add returns false when the id is already present, which turns the call into a remove.
        if (!ids.add(m.id)) ids.remove(m.id)
        // The movie JSON is written on both add and remove, so favorites() can rebuild the movie
        // from its id.
        prefs.edit().putStringSet("favorites", ids).putString("movie:${m.id}", movieJson(m).toString()).apply(); CinemaState.changed()
    }
    /**
     * Ids whose stored movie JSON is missing or unreadable are skipped, and set order is not
     * defined.
     */
    fun favorites(): List<CinemaMovie> = profile().getStringSet("favorites", emptySet()).orEmpty()
        .mapNotNull { runCatching { movieFromJson(JSONObject(profile().getString("movie:$it", null)!!)) }.getOrNull() }
        .filter { allowed(it) }
    fun history(): List<CinemaMovie> {
        val arr = runCatching { JSONArray(profile().getString("recent", "[]")) }.getOrElse { JSONArray() }
        return (0 until arr.length()).mapNotNull { runCatching { movieFromJson(arr.getJSONObject(it)) }.getOrNull() }
            .filter { allowed(it) }
    }
    fun save(m: CinemaMovie, s: CinemaStream, position: Long, watched: Boolean, duration: Long = 0, completed: Boolean = false) {
        // Position is clamped at 0 and keyed by movie, season and episode, so each episode resumes
        // separately.
        val editor = profile().edit().putLong("position:${m.id}:${s.season}:${s.episode}", position.coerceAtLeast(0))
        if (watched) {
            // The new list puts m first, then up to 49 other entries from history(), 50 at most,
            // and entries hidden by allowed() for the active profile are dropped on rewrite.
            val arr = JSONArray().put(movieJson(m))
            (history().filter { it.id != m.id }.take(49)).forEach { arr.put(movieJson(it)) }
            editor.putString("recent", arr.toString())
                .putInt("season:${m.id}", s.season).putInt("episode:${m.id}", s.episode)
                .putString("translation:${m.id}", s.translation)
        }
        editor.apply()
        if (watched) NativeCinemaMemory.save(c, viewer, m, s, position, duration, completed)
        CinemaState.changed()
    }
    fun position(m: CinemaMovie, s: CinemaStream) = profile().getLong("position:${m.id}:${s.season}:${s.episode}", 0)
    fun lastSeason(m: CinemaMovie) = profile().getInt("season:${m.id}", 0)
    fun lastEpisode(m: CinemaMovie) = profile().getInt("episode:${m.id}", 0)
    fun lastTranslation(m: CinemaMovie) = profile().getString("translation:${m.id}", "").orEmpty()
    fun audioName(m: CinemaMovie) = profile().getString("audio:${m.id}", "").orEmpty()
    fun audioName(m: CinemaMovie, name: String) { profile().edit().putString("audio:${m.id}", name).apply() }
    /**
     * Under CHILD, a movie needs its id in the CHILD allow list and aiIsAdult false on title and
     * genres. FAMILY also checks the description but needs no allow list.
     */
    fun allowed(m: CinemaMovie): Boolean = when (AiProfiles.active(c)) {
        ViewerKind.ADULT -> true
        ViewerKind.FAMILY -> !aiIsAdult("${m.title} ${m.genres} ${m.description}")
        ViewerKind.CHILD -> m.id in c.getSharedPreferences("a4_cinema_CHILD", Context.MODE_PRIVATE).getStringSet("allowed", emptySet()).orEmpty() &&
            !aiIsAdult("${m.title} ${m.genres}")
    }
    fun childAllowed(m: CinemaMovie) = m.id in c.getSharedPreferences("a4_cinema_CHILD", Context.MODE_PRIVATE).getStringSet("allowed", emptySet()).orEmpty()
    /**
     * Toggles the id in the CHILD store whatever profile is active, and stores the movie JSON for
     * childMovies().
     */
    fun allowChild(m: CinemaMovie) {
        val p = c.getSharedPreferences("a4_cinema_CHILD", Context.MODE_PRIVATE)
        val ids = p.getStringSet("allowed", emptySet()).orEmpty().toMutableSet()
        if (!ids.add(m.id)) ids.remove(m.id)
        p.edit().putStringSet("allowed", ids).putString("movie:${m.id}", movieJson(m).toString()).apply(); CinemaState.changed()
    }
    /**
     * The list goes through allowed(), so under FAMILY the family text check also applies here.
     */
    fun childMovies(): List<CinemaMovie> {
        val p = c.getSharedPreferences("a4_cinema_CHILD", Context.MODE_PRIVATE)
        return p.getStringSet("allowed", emptySet()).orEmpty()
            .mapNotNull { runCatching { movieFromJson(JSONObject(p.getString("movie:$it", null)!!)) }.getOrNull() }
            .filter { allowed(it) }
    }
}
