/*
 * Keeps the list of EPG sources as JSON in shared preferences and publishes it through the sources
 * flow, with download status that exists only in memory. The synchronized mutators rewrite the
 * stored list through save, which bumps revision, and then launch refresh on one background
 * thread. Refresh and the queued cache operations hold the queue mutex, so source builds and
 * deletions never overlap, and failing sources back off for longer each time. The read methods
 * walk the enabled sources in list order, take the first one with data, and shift program times by
 * the global offset plus the channel's own shift. start must be called before the periodic refresh
 * and the 30-second revision tick begin.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.LruCache
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject
import tv.aldaria.foundation.iptv.CatchupUrl
import tv.aldaria.foundation.iptv.EpgProgram
import tv.aldaria.foundation.iptv.EpgRepository

object EpgHub {
    /**
     * One daemon thread at background priority, so every coroutine in scope runs on it one at a
     * time.
     */
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread({
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            task.run()
        }, "a4-epg-worker").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + worker)
    private val queue = Mutex()
    /**
     * Keys combine the channel key with revision, so any bump of revision makes older entries
     * unreachable even before evictAll runs.
     */
    private val cache = LruCache<String, EpgView>(500)
    /**
     * Guarded by the EpgHub monitor. A URL stays in the set until its forced refresh finishes, so
     * repeated update calls for it do not queue extra builds.
     */
    private val pendingUpdates = mutableSetOf<String>()
    /**
     * Epoch millis before which the periodic refresh skips a source that failed.
     */
    private val retryAfter = ConcurrentHashMap<String, Long>()
    private val failureCount = ConcurrentHashMap<String, Int>()
    /**
     * Set by clear so the periodic refresh does not download again straight after a cache clear;
     * forced and targeted refreshes ignore it.
     */
    private val cachePauseUntil = ConcurrentHashMap<String, Long>()
    /**
     * Allows at most two tile lookups at once.
     */
    private val tileSlots = Semaphore(2)
    private var started = false
    val sources = MutableStateFlow<List<EpgSource>>(emptyList())
    /**
     * Bumped by changed and every 30 seconds, so cached tile views pick up the next program as
     * time moves on.
     */
    val revision = MutableStateFlow(0)

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("a4_epg_sources", Context.MODE_PRIVATE)

    @Synchronized
    private fun load(c: Context): List<EpgSource> = runCatching {
        val array = JSONArray(prefs(c).getString("sources", "[]"))
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val owners = item.optJSONArray("owners") ?: JSONArray()
            EpgSource(
                url = item.getString("url"),
                manual = item.optBoolean("manual"),
                owners = (0 until owners.length()).map(owners::getString).toSet(),
                enabled = item.optBoolean("enabled", true),
            )
        }
    }.getOrDefault(emptyList())

    @Synchronized
    private fun save(c: Context, items: List<EpgSource>) {
        prefs(c).edit().putString(
            "sources",
            JSONArray(items.map {
                JSONObject().put("url", it.url).put("manual", it.manual)
                    .put("owners", JSONArray(it.owners.toList()))
                    .put("enabled", it.enabled)
            }).toString()
        ).apply()
        // Status and updated are not persisted, so they are carried over from the live list for
        // URLs that are still present.
        sources.update { current -> items.map { item -> current.find { it.url == item.url }?.let { item.copy(status = it.status, updated = it.updated) } ?: item } }
        changed()
    }

    internal fun changed() {
        cache.evictAll()
        revision.update { it + 1 }
    }

    @Synchronized
    fun start(context: Context) {
        if (started) return
        started = true
        val app = context.applicationContext
        // The old single-URL setting becomes one manual source. The migrated flag ensures this
        // happens once, so a later removal does not bring it back.
        val legacy = A4IptvSettings.epgUrl(app)
        if (!prefs(app).getBoolean("legacy_migrated", false)) {
            if (legacy.isNotBlank() && load(app).none { it.url == legacy }) save(app, load(app) + EpgSource(legacy, manual = true))
            prefs(app).edit().putBoolean("legacy_migrated", true).apply()
        }
        sources.value = load(app)
        // Polls every minute; refresh itself decides from the data's age whether a source needs a
        // download.
        scope.launch { while (isActive) { refresh(app); delay(60_000) } }
        scope.launch { while (isActive) { delay(30_000); revision.update { it + 1 } } }
    }

    @Synchronized
    fun discover(c: Context, id: String, urls: List<String>, refreshNow: Boolean = true) {
        val items = load(c).toMutableList(); var changed = false
        // URLs the user removed are skipped, so reloading a playlist does not bring them back. A
        // save happens only when a source is new or gains this owner.
        urls.filter { it !in prefs(c).getStringSet("removed", emptySet()).orEmpty() }.forEach { url ->
            val index = items.indexOfFirst { it.url == url }
            if (index < 0) { items += EpgSource(url, owners = setOf(id)); changed = true }
            else if (id !in items[index].owners) { items[index] = items[index].copy(owners = items[index].owners + id); changed = true }
        }
        if (changed) { save(c, items); if (refreshNow) scope.launch { refresh(c) } }
    }

    /** Убирает источники плейлиста из списка удалённых и заново привязывает
     *  к плейлисту только переданные адреса; источники без владельцев,
     *  добавленные не вручную, удаляются. */
    @Synchronized
    fun restorePlaylistSources(c: Context, id: String, urls: List<String>) {
        prefs(c).edit().putStringSet(
            "removed",
            prefs(c).getStringSet("removed", emptySet()).orEmpty() - urls.toSet()
        ).apply()
        // Detaches this playlist from every source, reattaches it only to the given URLs, and
        // drops sources that are neither manual nor owned.
        save(c, load(c).map { source ->
            source.copy(owners = source.owners - id + if (source.url in urls) setOf(id) else emptySet())
        }.filter { it.manual || it.owners.isNotEmpty() })
        // Adds any given URL not yet in the list; the refresh is started separately on the next
        // line.
        discover(c, id, urls, refreshNow = false)
        scope.launch { refresh(c) }
    }

    @Synchronized fun add(c: Context, url: String) {
        // file: URLs are accepted as well. Any other scheme throws IllegalArgumentException before
        // anything is changed.
        require(url.startsWith("https://", true) || url.startsWith("http://", true) || url.startsWith("file:")) { "Нужна ссылка HTTP/HTTPS" }
        prefs(c).edit().putStringSet("removed", prefs(c).getStringSet("removed", emptySet()).orEmpty() - url).apply()
        // A URL that is already listed is marked manual and enabled instead of being added a
        // second time.
        val items = load(c); save(c, if (items.any { it.url == url }) items.map { if (it.url == url) it.copy(manual = true, enabled = true) else it } else items + EpgSource(url, manual = true))
        scope.launch { refresh(c, forceUrl = url) }
    }
    @Synchronized fun removePlaylist(c: Context, id: String) =
        save(c, load(c).map { it.copy(owners = it.owners - id) }.filter { it.manual || it.owners.isNotEmpty() })
    @Synchronized fun remove(c: Context, url: String) {
        // Remembered so that discover will not add it back.
        prefs(c).edit().putStringSet("removed", prefs(c).getStringSet("removed", emptySet()).orEmpty() + url).apply()
        save(c, load(c).filterNot { it.url == url })
        // Runs under queue so it cannot overlap a build. Only files inside a4_epg_imports are
        // deleted, and the trailing separator stops a sibling folder with the same prefix from
        // matching. Errors are swallowed.
        scope.launch { queue.withLock { EpgRepository.clear(c, url); if (url.startsWith("file:")) runCatching { val f = File(URL(url).toURI()); if (f.canonicalPath.startsWith(File(c.filesDir, "a4_epg_imports").canonicalPath + File.separator)) f.delete() }; changed() } }
    }
    @Synchronized fun enable(c: Context, url: String) {
        // Toggles the flag instead of setting it; the lines below read the new value, which save
        // has already published.
        save(c, load(c).map { if (it.url == url) it.copy(enabled = !it.enabled) else it })
        if (sources.value.firstOrNull { it.url == url }?.enabled == true) status(url, "В очереди") else status(url, "Отключён")
        if (sources.value.firstOrNull { it.url == url }?.enabled == true) scope.launch { refresh(c, forceUrl = url) }
    }
    /**
     * Moves the URL to the front. Readers take the first source with data, so this source wins.
     */
    @Synchronized fun prioritize(c: Context, url: String) = load(c).let { items -> save(c, items.filter { it.url == url } + items.filterNot { it.url == url }) }

    @Synchronized fun update(c: Context, url: String? = null) {
        // A disabled source is enabled first, because the loop below skips disabled ones.
        if (url != null && sources.value.any { it.url == url && !it.enabled }) save(c, load(c).map { if (it.url == url) it.copy(enabled = true) else it })
        sources.value.filter { it.enabled && (url == null || it.url == url) }.map { it.url }.forEach { source ->
            if (pendingUpdates.add(source)) {
                // Clears the backoff and the pause so that this explicit update is not delayed.
                cachePauseUntil.remove(source); retryAfter.remove(source); failureCount.remove(source)
                status(source, "Обновление в очереди")
                // The finally block frees the URL even when the build fails or is cancelled.
                scope.launch { try { refresh(c, force = true, forceUrl = source) } finally { synchronized(this@EpgHub) { pendingUpdates.remove(source) } } }
            }
        }
    }

    /**
     * Not synchronized: statuses change at once, but the deletion waits for the queue.
     */
    fun clear(c: Context, url: String? = null) {
        val targets = sources.value.filter { url == null || it.url == url }.map { it.url }
        targets.forEach { status(it, "Очистка кэша в очереди") }
        scope.launch { queue.withLock { runCatching {
            if (url == null) EpgRepository.clearAll(c) else EpgRepository.clear(c, url)
            targets.forEach {
            // Pause length is the hours setting in ms. With the default of 6 it is 21,600,000 ms.
            cachePauseUntil[it] = System.currentTimeMillis() + hours(c) * 3_600_000L
            // Sets time to 0, so the stored time no longer shows the old download.
            status(it, "Кэш очищен · нажмите обновить", 0L)
            }
            changed()
        }.onFailure { error -> targets.forEach { status(it, "Ошибка очистки: ${error.message}") } } } }
    }

    private fun status(url: String, value: String, time: Long? = null) =
        sources.update { items -> items.map { if (it.url == url) it.copy(status = value, updated = time ?: it.updated) else it } }

    private suspend fun refresh(c: Context, force: Boolean = false, forceUrl: String? = null) = queue.withLock {
        // At least one hour, even if a value below 1 was saved.
        val limit = prefs(c).getInt("refresh_hours", 6).coerceAtLeast(1)
        // Iterates over a snapshot but checks the live list on each pass, so a source disabled or
        // removed during a long run is skipped.
        sources.value.toList().forEach { source ->
            if (sources.value.none { it.url == source.url && it.enabled }) return@forEach
            if (forceUrl != null && source.url != forceUrl) return@forEach
            if (!force && forceUrl == null && (cachePauseUntil[source.url] ?: 0L) > System.currentTimeMillis()) return@forEach
            if (!force && forceUrl == null && (retryAfter[source.url] ?: 0L) > System.currentTimeMillis()) return@forEach
            val updated = EpgRepository.updatedAt(c, source.url)
            // Rebuilds when data is missing, forced, or older than the limit. Example: limit 6,
            // last update 7 hours ago, 25,200,000 ≥ 21,600,000, so it downloads.
            if (!EpgRepository.isReady(c, source.url) || force || forceUrl != null || System.currentTimeMillis() - updated >= limit * 3_600_000L) {
                status(source.url, "Загрузка")
                try { EpgRepository.buildSource(c, source.url) { status(source.url, it) }
                    retryAfter.remove(source.url); failureCount.remove(source.url)
                    status(source.url, "Готов", System.currentTimeMillis())
                    changed()
                } catch (error: CancellationException) { throw error }
                catch (error: Exception) { val count = ((failureCount[source.url] ?: 0) + 1).coerceAtMost(4); failureCount[source.url] = count; val minutes = (5L * (1L shl (count - 1))).coerceAtMost(30L); retryAfter[source.url] = System.currentTimeMillis() + minutes * 60_000L; status(source.url, "Ошибка: ${error.message} · повтор через $minutes мин", updated); AppDiagnostics.record("Загрузка EPG", error) }
            } else status(source.url, "Готов", updated)
        }
    }

    fun hours(c: Context) = prefs(c).getInt("refresh_hours", 6)
    fun setHours(c: Context, value: Int) = prefs(c).edit().putInt("refresh_hours", value).apply()
    fun offset(c: Context) = prefs(c).getInt("offset_minutes", 0)
    /**
     * Clamped to ±720 minutes, and changed drops the views that were computed with the old offset.
     */
    fun setOffset(c: Context, value: Int) { prefs(c).edit().putInt("offset_minutes", value.coerceIn(-720, 720)).apply(); changed() }

    private fun shift(program: EpgProgram, ms: Long): EpgProgram =
        program.copy(startTime = program.startTime + ms, endTime = program.endTime + ms)

    /**
     * Blocking lookups run on IO. ensureActive skips the work if the caller was cancelled while it
     * waited for a slot.
     */
    suspend fun tileView(c: Context, e: ChannelEntry): EpgView =
        tileSlots.withPermit { withContext(Dispatchers.IO) { ensureActive(); view(c, e) } }

    fun view(c: Context, e: ChannelEntry): EpgView {
        val key = "${e.key}:${revision.value}"
        cache[key]?.let { return it }
        // Example: offset 60 and channel shift 0 give 3,600,000 ms. The lookup uses the source
        // time one hour earlier, and the results are moved one hour forward.
        val ms = (offset(c) + e.channel.epgShiftMinutes) * 60_000L
        val at = System.currentTimeMillis() - ms
        var logo = e.channel.logo
        // The first source with a current or next program wins. A non-blank logo from any source
        // checked along the way replaces the channel logo.
        for (source in sources.value.filter { it.enabled }) {
            val data = EpgRepository.tileData(c, source.url, e.channel, at) ?: continue
            if (data.logo.isNotBlank()) logo = data.logo
            if (data.current != null || data.next != null) return EpgView(data.current?.let { shift(it, ms) }, data.next?.let { shift(it, ms) }, logo).also { cache.put(key, it) }
        }
        // Empty results are cached too, so channels without EPG are not queried again until
        // revision changes.
        return EpgView(logo = logo).also { cache.put(key, it) }
    }

    fun archiveUrl(c: Context, e: ChannelEntry, program: EpgProgram): String? {
        val ms = (offset(c) + e.channel.epgShiftMinutes) * 60_000L
        // Показанные программы сдвинуты на ручное смещение и сдвиг EPG канала;
        // для адреса архива возвращаем исходное время потока.
        return try {
            CatchupUrl.create(e.channel, shift(program, -ms))
        } catch (error: Exception) {
            AppDiagnostics.record("Адрес архива EPG", error)
            null
        }
    }

    fun archiveReason(c: Context, e: ChannelEntry, program: EpgProgram): String {
        val ms = (offset(c) + e.channel.epgShiftMinutes) * 60_000L
        // Unlike archiveUrl, exceptions from this call reach the caller.
        return CatchupUrl.unavailableReason(e.channel, shift(program, -ms))
    }

    fun scheduleDay(c: Context, e: ChannelEntry, from: Long, to: Long): List<EpgProgram> {
        val ms = (offset(c) + e.channel.epgShiftMinutes) * 60_000L
        sources.value.filter { it.enabled }.forEach { source ->
            val items = EpgRepository.schedule(c, source.url, e.channel, from - ms, to - ms, 250)
            // Keeps programs that start in the half-open window. The first non-empty source
            // returns here even if the filter empties the list, so later sources are not tried.
            if (items.isNotEmpty()) return items.filter { it.startTime in (from - ms)..<(to - ms) }.map { shift(it, ms) }
        }
        return emptyList()
    }

    fun schedule(c: Context, e: ChannelEntry): List<EpgProgram> {
        val ms = (offset(c) + e.channel.epgShiftMinutes) * 60_000L
        val now = System.currentTimeMillis()
        sources.value.filter { it.enabled }.forEach { source ->
            val items = EpgRepository.schedule(
                c, source.url, e.channel, now - e.channel.catchupDays.coerceIn(7, 30) * 86_400_000L - ms, now + 172_800_000L - ms, 500
            )
            if (items.isNotEmpty()) return items.map { shift(it, ms) }
        }
        return emptyList()
    }
}
