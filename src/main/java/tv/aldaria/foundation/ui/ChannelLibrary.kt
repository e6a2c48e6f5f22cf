/*
 * Persists channel lists, favorites, locks and a parental PIN in SharedPreferences. Lists and
 * favorites live in a file chosen by the active profile, while locks, the parental switch, the PIN
 * and migration markers stay in a4_library_v2. Lists are stored as JSON arrays and parsed through
 * a cache that is checked against the raw string. Writes other than lock migration call
 * LibraryRevision.changed().
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray

class ChannelLibrary(private val context: Context) {
    private val p = context.getSharedPreferences(
        "a4_library_v2",
        Context.MODE_PRIVATE
    )
    private val lists = mutableMapOf<String, Pair<String, List<ChannelEntry>>>()

    /**
     * An ADULT profile shares the lock file; any other profile gets its own file named after the
     * profile.
     */
    private val profilePrefs: android.content.SharedPreferences
        get() = context.getSharedPreferences(
            if (AiProfiles.active(context) == ViewerKind.ADULT) "a4_library_v2" else "a4_library_${AiProfiles.active(context).name}",
            Context.MODE_PRIVATE
        )

    // Parsed lists are cached against the raw JSON they were read from
    @Synchronized private fun list(key: String): List<ChannelEntry> {
        val raw = profilePrefs.getString(key, "[]") ?: "[]"
        // Reuses the parsed list only while the stored string is unchanged, so a profile switch or
        // an outside write forces a reparse.
        lists[key]?.takeIf { it.first == raw }?.let { return it.second }
        // Any parse failure yields an empty list, which is cached like a good one.
        val v = runCatching { JSONArray(raw).let { a -> (0 until a.length()).map { entry(a.getJSONObject(it)) } } }.getOrDefault(emptyList())
        lists[key] = raw to v
        return v
    }

    private fun save(key: String, items: List<ChannelEntry>) {
        profilePrefs.edit().putString(key, JSONArray(items.map { it.json() }).toString()).apply()
        LibraryRevision.changed()
    }

    /**
     * Unfavoriting stores false rather than removing the key, hence the value check.
     */
    fun favoriteKeys(): Set<String> {
        return profilePrefs.all.asSequence()
            .filter { it.key.startsWith("fav:") && it.value == true }
            .map { it.key.removePrefix("fav:") }
            .toSet()
    }

    fun favorite(e: ChannelEntry) = profilePrefs.getBoolean("fav:${e.key}", false)
    fun toggleFavorite(e: ChannelEntry) {
        val next = !favorite(e)
        profilePrefs.edit().putBoolean("fav:${e.key}", next).apply()
        LibraryRevision.changed()
    }

    fun global(): List<ChannelEntry> = list("global").filter { AiProfiles.allowed(context, it) }

    fun globalFavorite(e: ChannelEntry) = global().any { it.key == e.key }

    /**
     * Matches by identity or by case-insensitive name, returning the first hit.
     */
    fun duplicate(e: ChannelEntry): ChannelEntry? = global().firstOrNull {
        it.channel.identity == e.channel.identity ||
            (it.channel.name.equals(e.channel.name, true))
    }

    fun addGlobal(e: ChannelEntry) {
        // Drops every entry that duplicate would match, then appends e last; since global() is
        // profile-filtered, entries hidden from the active profile are dropped too.
        val items = global().filterNot {
            it.channel.identity == e.channel.identity ||
                it.channel.name.equals(e.channel.name, true)
        } + e
        save("global", items)
    }

    fun removeGlobal(e: ChannelEntry) = save("global", global().filter { it.key != e.key })

    fun removePlaylist(id: String) {
        save("global", global().filter { it.playlistId != id })
        save("recent", recent().filter { it.playlistId != id })
    }

    fun renamePlaylist(id: String, name: String) {
        save("global", global().map { if (it.playlistId == id) it.copy(playlistName = name) else it })
        save("recent", recent().map { if (it.playlistId == id) it.copy(playlistName = name) else it })
    }

    fun recent(): List<ChannelEntry> = list("recent").filter { AiProfiles.allowed(context, it) }

    /**
     * Moves e to the front, removing older copies with the same key, and keeps at most 30: with 30
     * stored, adding a new one drops the oldest.
     */
    fun watched(e: ChannelEntry) = save("recent", (listOf(e) + recent().filterNot { it.key == e.key }).take(30))

    fun needsLockMigration(playlistId: String): Boolean {
        // Needed only when this playlist is unmarked and some legacy lock: flag is set.
        return !p.getBoolean("locks-migrated:$playlistId", false) && p.all.any { it.key.startsWith("lock:") && it.value == true }
    }

    fun migrateLegacyLocks(entries: List<ChannelEntry>) {
        // The first entry's playlist is taken as the one for all entries; an empty list does
        // nothing.
        val playlistId = entries.firstOrNull()?.playlistId ?: return
        if (p.getBoolean("locks-migrated:$playlistId", false)) return
        val edit = p.edit()
        entries.forEach { entry ->
            if (!p.contains("channel-lock:${entry.lockKey}") && p.getBoolean("lock:${stableKey(entry.channel.identity)}", false)) {
                edit.putBoolean("channel-lock:${entry.lockKey}", true)
            }
        }
        // The marker is written in the same apply, so each playlist migrates once.
        edit.putBoolean("locks-migrated:$playlistId", true).apply()
    }

    fun channelLocked(e: ChannelEntry) = p.getBoolean("channel-lock:${e.lockKey}", false)

    fun folderLocked(playlistId: String, group: String? = null) =
        p.getBoolean("folder-lock:${stableKey("$playlistId|${group.orEmpty()}")}", false)

    fun toggleFolderLock(playlistId: String, group: String? = null) {
        p.edit().putBoolean("folder-lock:${stableKey("$playlistId|${group.orEmpty()}")}", !folderLocked(playlistId, group)).apply()
        LibraryRevision.changed()
    }

    fun locked(e: ChannelEntry) = channelLocked(e) ||
        p.getBoolean("folder-lock:${e.playlistLockKey}", false) ||
        p.getBoolean("folder-lock:${e.groupLockKey}", false)

    fun toggleLock(e: ChannelEntry) {
        p.edit().putBoolean("channel-lock:${e.lockKey}", !channelLocked(e)).apply(); LibraryRevision.changed()
    }

    /**
     * Parental defaults to on, but counts only after a PIN is set.
     */
    fun enabled() = p.getBoolean("parental", true) && hasPin()
    fun setEnabled(value: Boolean) {
        p.edit().putBoolean("parental", value).apply(); LibraryRevision.changed()
    }

    fun hasPin() = p.contains("pin")
    fun setPin(pin: String) {
        // Accepts 4 to 8 digits; anything else throws IllegalArgumentException.
        require(pin.length in 4..8 && pin.all(Char::isDigit))
        // 24 random bytes become a 48-character hex salt.
        val salt = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it.toInt() and 255) }
        p.edit().putString("salt", salt).putString("pin", stableKey("$salt:$pin")).apply(); LibraryRevision.changed()
    }

    fun verify(pin: String): Boolean {
        // Rekeys the candidate with the stored salt and compares its bytes with the stored value.
        val calculated = stableKey("${p.getString("salt", "")}:$pin").toByteArray()
        return MessageDigest.isEqual(calculated, (p.getString("pin", "") ?: "").toByteArray())
    }
}
