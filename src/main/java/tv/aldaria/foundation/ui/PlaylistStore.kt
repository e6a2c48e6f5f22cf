/*
 * Stores M3U playlist text as files named by a random UUID under filesDir/iptv. A
 * SharedPreferences index maps each id to its display name, and per-id keys hold the source base,
 * channel count, group count and EPG URLs. Parsed data is cached in PlaylistCache under a
 * signature built from the id, modification time and length, and ChannelEntry lists are cached in
 * EntryCache; both are guarded by synchronizing on PlaylistCache. add and refresh parse and
 * validate before writing, then update metadata, notify EpgHub and call LibraryRevision.changed.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Persists IPTV playlist sources locally. */
internal class PlaylistStore(private val context: Context) {
    /**
     * Key "index" holds a JSON object of id to name; other keys are suffixed with ":$id".
     */
    private val prefs = context.getSharedPreferences("iptv_playlists", Context.MODE_PRIVATE)
    private val folder = File(context.filesDir, "iptv").also { it.mkdirs() }

    /**
     * A missing or unparsable index becomes an empty object, so no playlists are listed instead of
     * throwing.
     */
    private fun index(): JSONObject =
        runCatching { JSONObject(prefs.getString("index", "{}")!!) }
            .getOrDefault(JSONObject())

    @Throws(JSONException::class)
    fun add(name: String, text: String, base: String = ""): M3uPlaylist {
        val data = M3uReader.parse(text, base)
        // This throws before any file or preference is written, so a playlist without channels
        // leaves nothing stored.
        require(data.channels.isNotEmpty()) { "В плейлисте нет каналов" }
        val id = UUID.randomUUID().toString()
        File(folder, "$id.m3u").writeText(text)
        val json = index().put(id, name)
        prefs.edit()
            .putString("index", json.toString())
            .putString("base:$id", base)
            .apply()
        metadata(id, data)
        EpgHub.discover(context, id, data.epgUrls)
        LibraryRevision.changed()
        // Groups counts distinct group values, e.g. News, News, Sport gives 2.
        return M3uPlaylist(id, name, data.channels.size, data.channels.map { it.group }.distinct().size)
    }

    fun contains(id: String): Boolean = File(folder, "$id.m3u").isFile

    fun signature(id: String): String {
        val file = File(folder, "$id.m3u")
        // A rewrite that changes modification time or size yields a new signature and forces a
        // reparse.
        return "$id:${file.lastModified()}:${file.length()}"
    }

    fun data(id: String): PlaylistData = synchronized(PlaylistCache) {
        val file = File(folder, "$id.m3u")
        require(file.isFile) { "Файл плейлиста отсутствует" }
        val signature = signature(id)
        // A matching EntryCache record returns its data directly without consulting PlaylistCache.
        EntryCache.values[id]?.takeIf { it.signature == signature }?.let { return@synchronized it.data }
        PlaylistCache.values.getOrPut(signature) {
            M3uReader.parse(file.readText(), prefs.getString("base:$id", "") ?: "")
        }
    }

    fun entries(id: String, name: String, parsed: PlaylistData = data(id)): List<ChannelEntry> = synchronized(PlaylistCache) {
        val current = data(id)
        // Entries are always built from the current cached data; a different parsed object from
        // the caller is ignored.
        val host = if (parsed === current) parsed else current
        // Cached entries are reused only for the same data object and name, so a rename rebuilds
        // them.
        EntryCache.values[id]
            ?.takeIf { it.data === host && it.name == name }
            ?.let { return@synchronized it.entries }
        host.channels.map { ChannelEntry(id, name, it) }.also { entries ->
            ChannelLibrary(context).migrateLegacyLocks(entries)
            EntryCache.values[id] = EntryCache.Cached(host, name, signature(id), entries)
        }
    }

    private fun metadata(id: String, data: PlaylistData) {
        prefs.edit()
            .putInt("count:$id", data.channels.size)
            .putInt("groups:$id", data.channels.map { it.group }.distinct().size)
            .putString("epg:$id", JSONArray(data.epgUrls).toString())
            .apply()
    }

    fun all(): List<M3uPlaylist> {
        val json = index()
        return json.keys().asSequence().mapNotNull { id ->
            runCatching {
                if (!File(folder, "$id.m3u").isFile) return@runCatching null
                // Metadata is backfilled for playlists stored without a count key.
                if (!prefs.contains("count:$id")) metadata(id, data(id))
                val library = ChannelLibrary(context)
                // Building entries runs migrateLegacyLocks for this playlist.
                if (library.needsLockMigration(id)) entries(id, json.getString(id))
                val epgSources = JSONArray(prefs.getString("epg:$id", "[]")).let { array ->
                    (0 until array.length()).map(array::getString)
                }
                EpgHub.discover(context, id, epgSources)
                M3uPlaylist(id, json.getString(id), prefs.getInt("count:$id", 0), prefs.getInt("groups:$id", 0))
            }.getOrNull()
        }.toList()
    }

    fun source(id: String): String = prefs.getString("base:$id", "") ?: ""

    fun refresh(id: String, newSource: String? = null): Pair<M3uPlaylist, PlaylistData> {
        val file = File(folder, "$id.m3u")
        require(file.isFile) { "Файл плейлиста отсутствует" }
        val source = newSource ?: source(id)
        // Only http or https sources, compared case-insensitively, are downloaded; otherwise the
        // stored file is reparsed.
        val text = if (source.startsWith("http://", true) || source.startsWith("https://", true)) {
            downloadPlaylist(source)
        } else {
            file.readText()
        }
        val data = M3uReader.parse(text, source)
        // Validation happens before writing, so the stored file survives an empty result.
        require(data.channels.isNotEmpty()) { "В обновлённом плейлисте нет каналов; предыдущий сохранён" }
        synchronized(PlaylistCache) {
            val previousSignature = signature(id)
            val temporary = File(folder, "$id.refresh")
            try {
                temporary.writeText(text)
                // The text is written to a temporary file and renamed over the original; if
                // renaming fails, require throws and the original stays.
                require(temporary.renameTo(file)) { "Не удалось сохранить обновление; предыдущий плейлист сохранён" }
            } finally {
                temporary.delete()
            }
            // The new source is stored only after the file was replaced.
            if (newSource != null) prefs.edit().putString("base:$id", source).apply()
            EntryCache.values.remove(id)
            PlaylistCache.values.remove(previousSignature)
            metadata(id, data)
            // Seeding the new signature lets the next data call skip parsing.
            PlaylistCache.values[signature(id)] = data
        }
        EpgHub.restorePlaylistSources(context, id, data.epgUrls)
        LibraryRevision.changed()
        // Falls back to a default name when the id is missing from the index.
        val name = index().optString(id, "Плейлист")
        return M3uPlaylist(id, name, data.channels.size, data.channels.map { it.group }.distinct().size) to data
    }

    fun rename(id: String, name: String) {
        ChannelLibrary(context).renamePlaylist(id, name)
        prefs.edit().putString("index", index().put(id, name).toString()).apply()
        LibraryRevision.changed()
    }

    fun delete(id: String) {
        // The signature is read before the file is deleted so the cache key still matches.
        PlaylistCache.values.remove(signature(id))
        EntryCache.values.remove(id)
        ChannelLibrary(context).removePlaylist(id)
        File(folder, "$id.m3u").delete()
        val json = index()
        json.remove(id)
        prefs.edit().putString("index", json.toString()).remove("base:$id").apply()
        EpgHub.removePlaylist(context, id)
        LibraryRevision.changed()
    }
}
