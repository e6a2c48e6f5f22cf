/*
 * Downloads an XMLTV guide, turns it into one SQLite file per source URL, and answers channel and
 * programme lookups from that file. buildSource parses into a temporary ".building" database,
 * marks it ready in the meta table, then, under the object's lock, closes cached readers and swaps
 * the file into place. tileData and schedule reuse connections cached by readDatabase; the other
 * readers open and close their own read-only connection on each call. Channels are resolved
 * through findId, which uses a name and id map cached per connection in channelLookups.
 */
package tv.aldaria.foundation.iptv

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.os.SystemClock
import android.util.Xml
import tv.aldaria.foundation.ui.AppDiagnostics
import tv.aldaria.foundation.ui.M3uChannel
import tv.aldaria.foundation.ui.stableKey
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.WeakHashMap
import java.util.zip.GZIPInputStream

object EpgRepository {
    /**
     * Cached read connections keyed by file path, touched only from synchronized methods. The map
     * keeps insertion order and lookups do not reorder it, so eviction drops the connection opened
     * earliest, not the one used least recently.
     */
    private val readConnections = LinkedHashMap<String, ReadConnection>()
    /**
     * Keys are weak, so a map built for a connection can be dropped once that connection is gone.
     * Connections opened per call are new keys, so findId rebuilds the map on every such call.
     */
    private val channelLookups = WeakHashMap<SQLiteDatabase, ChannelLookup>()
    /**
     * Removes the whole words fhd, uhd and hd, in any case, before other characters are stripped.
     */
    private val qualityPattern = Regex("\\b(fhd|uhd|hd)\\b", RegexOption.IGNORE_CASE)
    /**
     * Matches runs of characters that are neither letters nor digits in any script, so Cyrillic
     * and Latin letters survive.
     */
    private val namePattern = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Returns a cached connection or opens a new one. It returns null when the file is missing or
     * not yet marked ready, and rethrows open or meta errors to its synchronized callers, which
     * catch them.
     */
    private fun readDatabase(context: Context, url: String): SQLiteDatabase? {
        val file = sourceFile(context, url)
        if (!file.isFile) return null
        val key = file.path
        val current = readConnections[key]
        // The last-modified time and length are compared with the values recorded at open, so a
        // file replaced by buildSource or copied over is opened again.
        val connection = if (current != null &&
            current.modified == file.lastModified() &&
            current.length == file.length() &&
            current.db.isOpen
        ) current else {
            // The stale connection is closed and removed before reopening, so the cache never
            // holds two handles to one path.
            current?.db?.close()
            readConnections.remove(key)
            val db = SQLiteDatabase.openDatabase(key, null, SQLiteDatabase.OPEN_READONLY)
            try {
                // A database that is not ready is closed and not cached, so the next call checks
                // it again.
                if (readMeta(db, "ready") != "1") {
                    db.close()
                    return null
                }
            } catch (e: Exception) {
                db.close()
                throw e
            }
            ReadConnection(file.lastModified(), file.length(), db).also {
                readConnections[key] = it
                // At most four files stay open. Opening a fifth source closes the connection that
                // was inserted first.
                while (readConnections.size > 4) {
                    val eldestKey = readConnections.keys.first()
                    readConnections.remove(eldestKey)?.db?.close()
                }
            }
        }
        return connection?.db
    }

    data class TileData(val current: EpgProgram?, val next: EpgProgram?, val logo: String)

    /**
     * Current is the programme with start_ms<=now<end_ms and the latest start; next is the
     * earliest programme starting strictly after now. Example: with 10:00–11:00 and 11:00–12:00
     * and now exactly 11:00, current is the 11:00 show and next is whatever starts after 11:00.
     * Any failure yields null rather than an exception.
     */
    @Synchronized fun tileData(context: Context, url: String, ch: M3uChannel, now: Long): TileData? = try {
        val db = readDatabase(context, url) ?: return null
        val id = findId(db, ch) ?: return null
        TileData(
            current = queryProgram(db, id, "start_ms<=? AND end_ms>?", arrayOf(now.toString(), now.toString()), "start_ms DESC"),
            next = queryProgram(db, id, "start_ms>?", arrayOf(now.toString()), "start_ms ASC"),
            logo = db.rawQuery("SELECT logo_url FROM channels WHERE id=? LIMIT 1", arrayOf(id)).use { if (it.moveToFirst()) it.getString(0).orEmpty() else "" }
        )
    } catch (_: Exception) {
        null
    }

    /**
     * Returns programmes overlapping [from, to) whose title passes matches. It opens its own
     * connection and takes no lock, so it runs alongside the synchronized readers.
     */
    fun assistantPrograms(
        context: Context,
        url: String,
        from: Long,
        to: Long,
        matches: (String) -> Boolean,
        checkActive: () -> Unit,
        limit: Int = 7500,
        channelIds: Set<String>? = null,
        deadline: Long = Long.MAX_VALUE
    ): List<EpgProgram> {
        val file = sourceFile(context, url)
        if (!file.isFile) return emptyList()
        val result = ArrayList<EpgProgram>()
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            if (readMeta(database, "ready") != "1") return emptyList()
            // Descriptions are cut to their first 2048 characters by SQLite before they reach the
            // cursor.
            val select = "SELECT channel_id,title,substr(description,1,2048),start_ms,end_ms " +
                "FROM programs WHERE end_ms>? AND start_ms<?"
            // A null channelIds means one pass with no channel filter. An empty set gives no
            // batches and an empty result. Otherwise each query binds at most 402 parameters: the
            // two time bounds plus 400 ids.
            val batches =
                if (channelIds == null) listOf(emptyList())
                else channelIds.toList().chunked(400)
            for (batch in batches) {
                checkActive()
                // The deadline is compared with elapsedRealtime, so callers must derive it from
                // that clock. Crossing it returns the matches collected so far.
                if (SystemClock.elapsedRealtime() > deadline) return result
                val query = if (channelIds == null) select else "$select AND channel_id IN (" +
                    batch.joinToString(",") { "?" } + ")"
                val args = listOf(from.toString(), to.toString()) + batch
                // Rows are ordered by start time within each batch only. Results from separate
                // batches are appended batch after batch.
                database.rawQuery("$query ORDER BY start_ms", args.toTypedArray()).use { cursor ->
                    var index = 0
                    while (cursor.moveToNext()) {
                        // checkActive and the deadline are checked on every 64th row scanned,
                        // counting rows whose title did not match.
                        if (index % 64 == 0) {
                            checkActive()
                            if (SystemClock.elapsedRealtime() > deadline) return result
                        }
                        val title = cursor.getString(1).orEmpty()
                        if (matches(title)) {
                            result += EpgProgram(
                                cursor.getString(0),
                                title,
                                cursor.getString(2).orEmpty(),
                                cursor.getLong(3),
                                cursor.getLong(4)
                            )
                        }
                        // limit counts matches only. Scanning stops as soon as that many
                        // programmes have been collected.
                        if (result.size >= limit) return result
                        index++
                    }
                }
            }
        }
        return result
    }

    /**
     * Must run before a source file is replaced or deleted, so no cached connection or id map
     * outlives the file.
     */
    @Synchronized private fun closeReaders() {
        readConnections.values.forEach { it.db.close() }
        readConnections.clear()
        channelLookups.clear()
    }

    /**
     * The directory is created on every call. URLs that differ only in surrounding whitespace map
     * to the same file, because the key is taken from the trimmed URL.
     */
    fun sourceFile(context: Context, url: String): File =
        File(File(context.filesDir, "a4_epg_global").apply { mkdirs() }, "${sha(url)}.sqlite")

    fun isReady(context: Context, url: String): Boolean {
        return try {
            val file = sourceFile(context, url)
            // Files of 4096 bytes or less are rejected before the database is opened.
            if (!file.isFile || file.length() <= 4096) return false
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { readMeta(it, "ready") == "1" }
        } catch (_: Exception) { false }
    }

    fun needsUpgrade(context: Context, url: String): Boolean {
        return try {
            // A missing file makes openDatabase throw, so the answer is true, as it is for any
            // parser_version other than "2".
            SQLiteDatabase.openDatabase(sourceFile(context, url).path, null, SQLiteDatabase.OPEN_READONLY).use {
                readMeta(it, "parser_version") != "2"
            }
        } catch (_: Exception) { true }
    }

    fun updatedAt(context: Context, url: String): Long {
        return try {
            SQLiteDatabase.openDatabase(sourceFile(context, url).path, null, SQLiteDatabase.OPEN_READONLY).use {
                // Returns 0 when the file is missing, the key is absent or the stored value is not
                // a number.
                readMeta(it, "updated")?.toLongOrNull() ?: 0L
            }
        } catch (_: Exception) { 0L }
    }

    /**
     * ids and the keys of canonicalIds are lower-cased channel ids; canonicalIds maps them back to
     * the stored spelling; names maps normalized names to channel ids.
     */
    data class SourceIndex(
        val ids: Set<String>,
        val names: Map<String, String>,
        val canonicalIds: Map<String, String> = emptyMap()
    )

    /**
     * Returns null when the source is not ready or on any error. The file is opened once by
     * isReady and again here.
     */
    fun loadIndex(context: Context, url: String): SourceIndex? {
        return try {
            if (!isReady(context, url)) return null
            val file = sourceFile(context, url)
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                val ids = HashSet<String>()
                val names = HashMap<String, String>()
                val canonicalIds = HashMap<String, String>()
                db.rawQuery("SELECT id,norm_name FROM channels", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getString(0)
                        ids += id.lowercase()
                        canonicalIds[id.lowercase()] = id
                        val normalizedName = cursor.getString(1)
                        // A channel's own name is kept only for the first id carrying it. Aliases
                        // read afterwards never override a channel name.
                        if (normalizedName.isNotBlank() && normalizedName !in names) {
                            names[normalizedName] = id
                        }
                    }
                }
                // Databases without a channel_aliases table are indexed by channel names only.
                val hasAliases = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name='channel_aliases'",
                    null
                ).use { it.moveToFirst() }
                if (hasAliases) {
                    db.rawQuery("SELECT norm_name,channel_id FROM channel_aliases", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            names.putIfAbsent(cursor.getString(0), cursor.getString(1))
                        }
                    }
                }
                SourceIndex(ids, names, canonicalIds)
            }
        } catch (_: Exception) { null }
    }

    /**
     * Matches by trimmed, lower-cased tvg-id first, then by the normalized channel name, then by
     * the normalized tvg-name.
     */
    fun matches(index: SourceIndex, ch: M3uChannel): Boolean {
        val exactId = ch.tvgId.trim().lowercase()
        if (exactId.isNotBlank() && exactId in index.ids) return true
        val name = normalize(ch.name)
        if (name.isNotBlank() && name in index.names) return true
        return normalize(ch.tvgName) in index.names
    }

    /**
     * Gives the same current and next programmes as tileData, without a logo, on a separate
     * connection and without taking the object's lock.
     */
    fun programPair(context: Context, url: String, ch: M3uChannel, now: Long): ProgramPair? {
        if (!isReady(context, url)) return null
        return try {
            SQLiteDatabase.openDatabase(sourceFile(context, url).path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                val id = findId(db, ch) ?: return null
                ProgramPair(
                    queryProgram(db, id, "start_ms<=? AND end_ms>?", arrayOf(now.toString(), now.toString()), "start_ms DESC"),
                    queryProgram(db, id, "start_ms>?", arrayOf(now.toString()), "start_ms ASC")
                )
            }
        } catch (_: Exception) { null }
    }

    /**
     * Lists programmes that start in [from, to), in start order, with descriptions cut to 16384
     * characters. limit is clamped to 1..1000 before it is placed in the SQL text, so 5000 becomes
     * 1000 and 0 becomes 1. Errors are recorded and rethrown rather than swallowed.
     */
    @Synchronized
    fun schedule(context: Context, url: String, ch: M3uChannel, from: Long, to: Long, limit: Int = 250): List<EpgProgram> {
        try {
            val db = readDatabase(context, url) ?: return emptyList()
            val id = findId(db, ch) ?: return emptyList()
            return db.rawQuery(
                "SELECT title,substr(description,1,16384),start_ms,end_ms FROM programs WHERE channel_id=? " +
                    "AND start_ms>=? AND start_ms<? ORDER BY start_ms LIMIT ${limit.coerceIn(1, 1000)}",
                arrayOf(id, from.toString(), to.toString())
            ).use { cursor ->
                mutableListOf<EpgProgram>().apply {
                    while (cursor.moveToNext()) {
                        add(EpgProgram(
                            id,
                            cursor.getString(0).orEmpty(),
                            cursor.getString(1).orEmpty(),
                            cursor.getLong(2),
                            cursor.getLong(3)
                        ))
                    }
                }
            }
        } catch (t: Exception) { AppDiagnostics.record("EPG schedule", t); throw t }
    }

    /**
     * The download goes to ".download" and parsing to ".building". The live file is touched only
     * after the new database has been filled, indexed and marked ready.
     */
    fun buildSource(context: Context, url: String, onProgress: (String) -> Unit = {}) {
        val destination = sourceFile(context, url)
        val dir = destination.parentFile!!
        val raw = File(dir, "${sha(url)}.download")
        val next = File(dir, "${sha(url)}.building")
        // Leftovers from an earlier interrupted build are removed first.
        raw.delete(); next.delete()
        onProgress("Скачивание EPG")
        try { download(url, raw, onProgress) } catch (t: Exception) { raw.delete(); next.delete(); throw t }
        onProgress("Обработка EPG")
        val db = try { SQLiteDatabase.openOrCreateDatabase(next, null) } catch (t: Exception) { raw.delete(); throw t }
        try {
            db.execSQL("CREATE TABLE meta(meta_key TEXT PRIMARY KEY,value TEXT NOT NULL)")
            db.execSQL("CREATE TABLE channels(id TEXT PRIMARY KEY,name TEXT NOT NULL,norm_name TEXT NOT NULL," +
                "logo_url TEXT NOT NULL DEFAULT '')")
            db.execSQL("CREATE TABLE channel_aliases(norm_name TEXT PRIMARY KEY,channel_id TEXT NOT NULL)")
            db.execSQL("CREATE TABLE programs(id INTEGER PRIMARY KEY,channel_id TEXT NOT NULL,title TEXT NOT NULL," +
                "description TEXT NOT NULL,start_ms INTEGER NOT NULL,end_ms INTEGER NOT NULL)")
            val channelStatement = db.compileStatement(
                "INSERT OR REPLACE INTO channels(id,name,norm_name,logo_url) VALUES(?,?,?,?)"
            )
            val aliasStatement = db.compileStatement(
                "INSERT OR IGNORE INTO channel_aliases(norm_name,channel_id) VALUES(?,?)"
            )
            val programStatement = db.compileStatement(
                "INSERT INTO programs(channel_id,title,description,start_ms,end_ms) VALUES(?,?,?,?,?)"
            )
            // Every row is inserted in one transaction; an exception during parsing rolls all of
            // them back.
            db.beginTransaction()
            try {
                parseXml(raw, channelStatement, aliasStatement, programStatement, onProgress)
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            // A feed with no programmes fails here. The outer catch then closes the database and
            // deletes both temporary files.
            db.rawQuery("SELECT count(*) FROM programs", null).use { cursor ->
                require(cursor.moveToFirst() && cursor.getLong(0) > 0) { "XMLTV не содержит программ" }
            }
            onProgress("Индексация EPG")
            // Indices are built after the bulk insert, so inserts do not maintain them row by row.
            db.execSQL("CREATE INDEX idx_programs_channel_time ON programs(channel_id,start_ms,end_ms)")
            db.execSQL("CREATE INDEX idx_channels_norm ON channels(norm_name)")
            db.execSQL("INSERT INTO meta(meta_key,value) VALUES('updated','${System.currentTimeMillis()}')")
            db.execSQL("INSERT INTO meta(meta_key,value) VALUES('parser_version','2')")
            // ready is written last, after the indices, so a file without it is treated as
            // unusable by isReady and readDatabase.
            db.execSQL("INSERT INTO meta(meta_key,value) VALUES('ready','1')")
        } catch (t: Throwable) { db.close(); raw.delete(); next.delete(); throw t }
        db.close(); raw.delete()
        synchronized(this) {
            // Cached readers are closed under the same lock that readDatabase uses, so no reader
            // holds the old file while it is replaced.
            closeReaders()
            val backup = File(dir, "${sha(url)}.previous").apply { delete() }
            // If the current file cannot be moved to ".previous", the new database is copied over
            // it in place.
            if (destination.exists() && !destination.renameTo(backup)) {
                next.copyTo(destination, true)
                next.delete()
            } else if (!next.renameTo(destination)) {
                // If the rename fails, the database is copied instead. When the copy fails, the
                // backup is restored before rethrowing.
                try { next.copyTo(destination, true); next.delete() } catch (t: Exception) {
                    if (backup.exists()) backup.renameTo(destination); throw t
                }
            }
            backup.delete()
        }
    }

    @Synchronized
    fun clear(context: Context, url: String) {
        // Closes cached readers for every source, not just this URL, before deleting the file.
        closeReaders()
        sourceFile(context, url).delete()
    }

    @Synchronized
    fun clearAll(context: Context) {
        closeReaders()
        // Removes every source database along with any temporary and backup files in the
        // directory.
        File(context.filesDir, "a4_epg_global").deleteRecursively()
    }

    fun channelInfo(context: Context, url: String, ch: M3uChannel): EpgChannel? {
        if (!isReady(context, url)) return null
        return try {
            SQLiteDatabase.openDatabase(sourceFile(context, url).path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                val id = findId(db, ch) ?: return null
                try {
                    // Если чтение logo_url не удалось, читается только имя канала.
                    db.rawQuery("SELECT name,logo_url FROM channels WHERE id=? LIMIT 1", arrayOf(id)).use { row ->
                        if (row.moveToFirst()) {
                            // A null logo_url becomes an empty string.
                            EpgChannel(id, row.getString(0), row.getString(1).orEmpty())
                        } else null
                    }
                } catch (_: Exception) {
                    db.rawQuery("SELECT name FROM channels WHERE id=? LIMIT 1", arrayOf(id)).use { row ->
                        if (row.moveToFirst()) EpgChannel(id, row.getString(0), "") else null
                    }
                }
            }
        } catch (_: Exception) { null }
    }

    /**
     * Returns null when the key is absent. If both the meta_key query and the fallback fail, the
     * exception reaches the caller.
     */
    private fun readMeta(db: SQLiteDatabase, name: String): String? =
        try { db.rawQuery("SELECT value FROM meta WHERE meta_key=?", arrayOf(name)).use { if (it.moveToFirst()) it.getString(0) else null } }
        catch (_: Exception) {
            // Запасной вариант для таблицы meta со столбцом "key".
            db.rawQuery("SELECT value FROM meta WHERE \"key\"=?", arrayOf(name)).use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }

    /**
     * Streams the XMLTV document once and writes channels, aliases and programmes through the
     * precompiled statements, inside the caller's transaction.
     */
    private fun parseXml(
        raw: File,
        ch: SQLiteStatement,
        alias: SQLiteStatement,
        pr: SQLiteStatement,
        onProgress: (String) -> Unit
    ) {
        openXml(raw).use { stream ->
            val x = Xml.newPullParser(); x.setInput(stream, null)
            var et = x.eventType; var count = 0
            while (et != XmlPullParser.END_DOCUMENT) {
                if (et == XmlPullParser.START_TAG && x.name == "channel") {
                    val id = x.getAttributeValue(null, "id") ?: ""
                    var name = ""
                    var icon = ""
                    val aliases = LinkedHashSet<String>()
                    val depth = x.depth
                    // The loop ends only at a channel end tag at the opening depth, or at the end
                    // of a truncated document.
                    while (!(et == XmlPullParser.END_TAG && x.depth == depth && x.name == "channel") && et != XmlPullParser.END_DOCUMENT) {
                        et = x.next()
                        if (et == XmlPullParser.START_TAG && x.name == "display-name") {
                            val value = x.nextText()
                            // The first non-blank display-name becomes the stored name. Every
                            // non-blank normalized display-name becomes an alias, with duplicates
                            // removed.
                            if (name.isBlank()) name = value
                            normalize(value).takeIf { it.isNotBlank() }?.let { aliases += it }
                        }
                        else if (et == XmlPullParser.START_TAG && x.name == "icon" && icon.isBlank()) icon = x.getAttributeValue(null, "src") ?: ""
                    }
                    // Channels without an id are skipped. A repeated id replaces the earlier row,
                    // while an alias already claimed by another channel is ignored.
                    if (id.isNotBlank()) {
                        ch.clearBindings(); ch.bindString(1, id); ch.bindString(2, name); ch.bindString(3, normalize(name)); ch.bindString(4, icon); ch.executeInsert()
                        for (alternateName in aliases) {
                            alias.clearBindings(); alias.bindString(1, alternateName); alias.bindString(2, id); alias.executeInsert()
                        }
                    }
                } else if (et == XmlPullParser.START_TAG && x.name == "programme") {
                    val id = x.getAttributeValue(null, "channel") ?: ""
                    val start = parseTime(x.getAttributeValue(null, "start"))
                    val stop = parseTime(x.getAttributeValue(null, "stop"))
                    var title = ""; var desc = ""
                    val depth = x.depth
                    while (!(et == XmlPullParser.END_TAG && x.depth == depth && x.name == "programme") && et != XmlPullParser.END_DOCUMENT) {
                        et = x.next()
                        // When a programme has several title or desc elements, the last one read
                        // is kept.
                        if (et == XmlPullParser.START_TAG && x.name == "title") title = x.nextText()
                        else if (et == XmlPullParser.START_TAG && x.name == "desc") desc = x.nextText()
                    }
                    // A programme is kept only with a channel id, a start that parseTime made
                    // positive, and a stop after the start. It need not match any declared
                    // channel.
                    if (id.isNotBlank() && start > 0 && stop > start) {
                        pr.clearBindings(); pr.bindString(1, id); pr.bindString(2, title); pr.bindString(3, desc)
                        pr.bindLong(4, start); pr.bindLong(5, stop); pr.executeInsert(); count++
                        if (count % 10000 == 0) onProgress("EPG: $count передач")
                    }
                }
                // Moves past the element just handled; the inner loops stop on its end tag.
                et = x.next()
            }
        }
    }

    /**
     * Peeks at the first two bytes for the gzip signature 0x1f 0x8b and unwraps up to two gzip
     * layers. Plain or empty input is returned as it is.
     */
    private fun openXml(file: File): InputStream {
        var stream: InputStream = BufferedInputStream(file.inputStream(), 65536)
        try {
            repeat(2) {
                // A GZIPInputStream is wrapped again in a buffer so mark and reset can peek into
                // the decompressed bytes.
                val input = stream as? BufferedInputStream ?: BufferedInputStream(stream, 65536)
                stream = input
                input.mark(2)
                val first = input.read()
                val second = input.read()
                input.reset()
                if (first != 0x1f || second != 0x8b) return input
                stream = GZIPInputStream(input, 65536)
            }
            return stream
        } catch (error: Exception) {
            // Closing the outermost stream also closes the streams it wraps.
            stream.close(); throw error
        }
    }

    private fun download(
        url: String,
        destination: File,
        onProgress: (String) -> Unit
    ) {
        // file: URLs are copied from the local path; every other URL goes through EpgDownloader,
        // which forwards its progress messages.
        if (url.startsWith("file:")) {
            File(URL(url).toURI()).copyTo(destination, overwrite = true)
        } else {
            EpgDownloader.download(url, destination) { onProgress(it) }
        }
    }

    private data class ChannelLookup(val ids: Map<String, String>, val names: Map<String, String>)

    /**
     * Tries the trimmed, lower-cased tvg-id, then the normalized tvg-name, then the normalized
     * name, and returns the id as stored in the database. Synchronized because the WeakHashMap it
     * fills is not thread-safe.
     */
    @Synchronized private fun findId(d: SQLiteDatabase, ch: M3uChannel): String? {
        val lookup = channelLookups.getOrPut(d) { buildLookup(d) }
        val ids = lookup.ids
        ids[ch.tvgId.trim().lowercase()]?.let { return it }
        for (name in listOf(ch.tvgName, ch.name)) {
            lookup.names[normalize(name)]?.let { return it }
        }
        return null
    }

    // Карта строится один раз для открытой БД и очищается при замене источника.
    // Первый канал с данным именем имеет приоритет.
    private fun buildLookup(d: SQLiteDatabase): ChannelLookup {
        val ids = HashMap<String, String>()
        val names = HashMap<String, String>()
        d.rawQuery("SELECT id,norm_name FROM channels", null).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0)
                // Ids differing only in letter case resolve to whichever row was read first.
                ids.putIfAbsent(id.lowercase(), id)
                c.getString(1).orEmpty().takeIf { it.isNotBlank() }?.let { names.putIfAbsent(it, id) }
            }
        }
        val hasAliases = d.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name='channel_aliases'",
            null
        ).use { it.moveToFirst() }
        // Aliases fill only names that no channel has claimed directly, because channel rows are
        // read first.
        if (hasAliases) d.rawQuery("SELECT norm_name,channel_id FROM channel_aliases", null).use { c ->
            while (c.moveToNext()) names.putIfAbsent(c.getString(0), c.getString(1))
        }
        return ChannelLookup(ids, names)
    }

    /**
     * The description column is a constant empty string, so these lookups never load descriptions.
     * where and order are placed into the SQL text as given; id and args are bound as parameters.
     */
    private fun queryProgram(d: SQLiteDatabase, id: String, where: String, args: Array<String>, order: String): EpgProgram? =
        d.rawQuery("SELECT title,'',start_ms,end_ms FROM programs WHERE channel_id=? AND $where ORDER BY $order LIMIT 1",
            arrayOf(id, *args)).use { c -> if (c.moveToFirst()) EpgProgram(id, c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getLong(2), c.getLong(3)) else null }

    private fun parseTime(value: String?): Long = XmltvTime.parse(value)
    data class ProgramPair(val current: EpgProgram?, val next: EpgProgram?)
    /**
     * Example: "Discovery HD+" becomes "discovery hd+", then "discovery +", then "discovery".
     * "HDTV" stays "hdtv", because hd is not a whole word there.
     */
    fun normalize(value: String): String = value.lowercase(Locale.ROOT).replace(qualityPattern, "").replace(namePattern, "")
    private fun sha(v: String) = stableKey(v.trim())

    /**
     * The modification time and length are recorded when the connection opens, and readDatabase
     * compares them to spot a changed file.
     */
    private data class ReadConnection(
        val modified: Long,
        val length: Long,
        val db: SQLiteDatabase
    )
}
