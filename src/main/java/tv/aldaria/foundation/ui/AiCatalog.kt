/*
 * Builds the assistant's channel list and ranks channels and guide programmes for assistant
 * requests. entries() keeps one merged snapshot of all playlists behind a mutex and removes
 * deleted categories on every call. search() filters that list by profile, lock and adult rules,
 * then either answers directly or scans each enabled EPG source within a 15-second budget, scoring
 * programmes. personalTv() narrows search to watched, scored and favourite channels and moves
 * upcoming sport to the front.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.os.SystemClock

import java.util.ArrayList
import java.util.HashMap

import kotlin.text.Regex
import kotlin.text.RegexOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import tv.aldaria.foundation.iptv.EpgProgram
import tv.aldaria.foundation.iptv.EpgRepository

/** Снимок каналов кэшируется, пока не изменятся сигнатуры или имена плейлистов. */
object AiCatalog {
    /**
     * Guards entryStamp and entrySnapshot so concurrent callers neither rebuild the snapshot twice
     * nor read it while it is half replaced.
     */
    private val entryLock = Mutex()
    /**
     * Key of the playlists the current snapshot was built from, compared against a freshly
     * computed key on each call.
     */
    private var entryStamp = ""
    private var entrySnapshot: List<ChannelEntry> = emptyList()

    /**
     * The key joins each playlist's signature and name, e.g. "s1:News;s2:Sport", so adding,
     * removing, renaming or changing a playlist forces a rebuild. The deleted-category filter runs
     * outside the lock on every call, so hiding a category takes effect without a rebuild.
     */
    suspend fun entries(c: Context): List<ChannelEntry> = withContext(Dispatchers.IO) {
        val store = PlaylistStore(c)
        val layout = BrowseLayout(c)
        val all = store.all()
        val key = all.joinToString(";") { "${store.signature(it.id)}:${it.name}" }
        entryLock.withLock {
            if (key != entryStamp) {
                // ensureActive per playlist lets cancellation stop a long rebuild; the stamp is
                // set only after the snapshot is assigned, so a cancelled rebuild is retried next
                // time. distinctBy keeps the first entry per lockKey across playlists.
                entrySnapshot = all.flatMap { coroutineContext.ensureActive(); store.entries(it.id, it.name) }
                    .distinctBy { it.lockKey }
                entryStamp = key
            }
            entrySnapshot
        }.filter { !layout.deletedCategory(it.playlistId, it.channel.group) }
    }

    /**
     * Candidates are the 20 channels with the highest watched weight plus item score times 100,
     * e.g. weight 300 and score 0.5 give 350, joined with all favourite channels.
     */
    suspend fun personalTv(c: Context): List<AiResult> {
        val library = ChannelLibrary(c)
        val favoriteIds = library.global().map { it.lockKey }.toHashSet()
        val all = entries(c)
        val channels = (all.filter { LocalProfile.watchedWeight(c, it) > 0L || AiProfiles.itemScore(c, "tv", it.lockKey) > 0.0 }
            .sortedByDescending { LocalProfile.watchedWeight(c, it) + AiProfiles.itemScore(c, "tv", it.lockKey) * 100.0 }
            .take(20) + all.filter { library.favorite(it) || it.lockKey in favoriteIds })
            .map { it.lockKey }.toSet()
        // With no viewing history, interests or favourites nothing is searched.
        if (channels.isEmpty()) return emptyList()
        // RECOMMEND takes the non-exact path, so programmes are filtered by time window rather
        // than by title.
        val ranked = search(c, AiIntent(AiCommand.RECOMMEND), eligibleKeys = channels)
        // Up to six future sport programmes are placed first; distinctBy keeps the first copy of
        // each id, so they keep the lead, and the list is capped at 24.
        val liveLead = ranked.filter {
            val program = it.program
            program?.isFuture() == true && aiTopic("${it.title} ${program.description}") == "sport"
        }.take(6)
        return (liveLead + ranked).distinctBy { it.id }.take(24)
    }

    /**
     * skip removes results by id, eligibleKeys limits channels by lockKey, onResults receives
     * early channel-name matches before the EPG scan, and onPartial is called if the time budget
     * ran out. Returns at most 120 results.
     */
    suspend fun search(
        c: Context,
        intent: AiIntent,
        skip: Set<String> = emptySet(),
        eligibleKeys: Set<String>? = null,
        onPartial: () -> Unit = {},
        onResults: suspend (List<AiResult>) -> Unit = {},
    ): List<AiResult> = withContext(Dispatchers.IO) {
        EpgHub.start(c)
        val profile = AiProfiles.active(c)
        val library = ChannelLibrary(c)
        val favoriteIds = library.global().map { it.lockKey }.toHashSet()
        // Adult channels pass only when the query itself is adult.
        val channels = AiCatalog.entries(c).filter {
            (eligibleKeys == null || it.lockKey in eligibleKeys) &&
                AiProfiles.allowed(c, it, profile) && !library.locked(it) &&
                (!aiIsAdult("${it.channel.name} ${it.channel.group}") || aiIsAdult(intent.query))
        }
        // LAST reads recent history rather than the filtered channel list, so eligibleKeys and the
        // adult filter do not apply; at most one result.
        if (intent.command == AiCommand.LAST) {
            return@withContext library.recent()
                .filter { AiProfiles.allowed(c, it, profile) && !library.locked(it) }
                .take(1).map {
                    AiResult(
                        it, null, "Последний просмотренный канал",
                    )
                }
        }
        // Favourites are returned unscored in channel-list order.
        if (intent.command == AiCommand.FAVORITES) {
            return@withContext channels.filter { library.favorite(it) || it.lockKey in favoriteIds }
                .map { AiResult(it, null, "Ваше избранное") }
        }
        // Общий бюджет поиска — 15 секунд.
        val deadline = SystemClock.elapsedRealtime() + 15_000L
        // Wall-clock time is used for programme times, while the deadline uses the monotonic
        // elapsed clock.
        val now = System.currentTimeMillis()
        val exact = intent.command == AiCommand.FIND
        val found = ArrayList<AiResult>()
        // Только включённые источники EPG.
        val sources = EpgHub.sources.value.filter(EpgSource::enabled)
        // Предпочтения по названиям загружаются один раз на поиск.
        val titlePrefs = AiProfiles.titlePreferences(c)
        // excludeHorror adds horror to the user's banned topics for this request only.
        val requestedBanned = AiProfiles.banned(c) + if (intent.excludeHorror) setOf("horror") else emptySet()
        // Child profiles and kids-topic requests both enable the stricter per-channel childAllowed
        // check.
        val strictFamily = intent.topic == "kids" || profile == ViewerKind.CHILD
        // Channel-name matches get a fixed score of 120 and are dropped when a rating of -1 is
        // found on either the result id or its contentId.
        if (exact) channels.forEach { entry ->
            coroutineContext.ensureActive()
            if (aiChannelMatches(entry, intent.query)) {
                val topic = aiTopic(entry.channel.group)
                if (topic in requestedBanned || topic == "horror" && profile != ViewerKind.ADULT ||
                    strictFamily && !AiProfiles.childAllowed(c, entry)
                ) return@forEach
                AiResult(
                    entry,
                    null,
                    "Совпадение названия канала",
                    120.0,
                ).takeIf {
                    it.id !in skip && AiProfiles.rating(
                        c,
                        it.id,
                    ) != -1 && AiProfiles.rating(c, it.contentId) != -1
                }?.let(found::add)
            }
        }
        // The caller can show these channel hits before the slower guide scan starts.
        if (exact && found.isNotEmpty()) onResults(found.take(120))
        sources.forEach sourceLoop@{ source ->
            if (SystemClock.elapsedRealtime() > deadline) return@sourceLoop
            coroutineContext.ensureActive()
            // A source with no loadable index is skipped.
            val index = EpgRepository.loadIndex(c, source.url) ?: return@sourceLoop
            val bySourceId = HashMap<String, MutableList<ChannelEntry>>()
            // Maps each index id to itself so the tvg id lookup yields the index's spelling.
            // Lookup order is tvg id, then normalized tvg name, then channel name.
            val sourceIds = index.ids.associateWith { it }
            channels.forEach { entry ->
                val source = entry.channel.tvgId.trim().lowercase()
                val dataId = sourceIds[source]
                    ?: index.names[EpgRepository.normalize(entry.channel.tvgName)]
                    ?: index.names[EpgRepository.normalize(entry.channel.name)]
                // Keys are lowercased so they match program.channelId.lowercase() below.
                if (dataId != null) bySourceId.getOrPut(dataId.lowercase()) { ArrayList() }.add(entry)
            }
            if (bySourceId.isEmpty()) return@sourceLoop
            // The guide offset in minutes is converted to milliseconds and subtracted from the
            // query window.
            val shift = EpgHub.offset(c) * 60_000L
            // Окно EPG: назад двое суток для точного поиска, иначе 12 часов;
            // вперёд 12 часов, а для точного или вечернего запроса двое суток.
            val back = if (exact) 2 * 86_400_000L else 12 * 3_600_000L
            // Exact search reads now−48h to now+48h; a plain recommendation reads now−12h to
            // now+12h; an evening request reads now−12h to now+48h.
            val ahead = if (!exact && !intent.evening) 12 * 3_600_000L else 2 * 86_400_000L
            // Aliases are mapped to their canonical ids before the repository query.
            val requestedIds = bySourceId.keys.map { key -> index.canonicalIds[key] ?: key }.toSet()
            // Titles are filtered only for exact search; the row limit is 500 for exact search and
            // 2000 otherwise.
            EpgRepository.assistantPrograms(
                c, source.url, now - back - shift, now + ahead - shift,
                { !exact || aiTitleMatches(it, intent.query) },
                { coroutineContext.ensureActive() },
                if (exact) 500 else 2_000, requestedIds,
                deadline,
            ).forEach { program ->
                bySourceId[program.channelId.lowercase()].orEmpty().forEach entryLoop@{ entry ->
                    val liveShift = (EpgHub.offset(c) + entry.channel.epgShiftMinutes) * 60_000L
                    // Times shift by the global offset plus the channel's own shift, e.g. 60 and
                    // −30 minutes give +1_800_000 ms, while the query window used only the global
                    // offset.
                    val live = program.copy(
                        startTime = program.startTime + liveShift,
                        endTime = program.endTime + liveShift,
                    )
                    // The topic comes from the programme text and falls back to the channel group.
                    val topic = aiTopic("${live.title} ${live.description}")
                        ?: aiTopic(entry.channel.group)
                    if (topic in requestedBanned || topic == "horror" && profile != ViewerKind.ADULT) {
                        return@entryLoop
                    }
                    val adult = aiIsAdult("${live.title} ${live.description}")
                    val queryAdult = aiIsAdult(intent.query)
                    // Adult programmes need both an adult query and an ADULT profile.
                    if (adult && !(queryAdult && profile == ViewerKind.ADULT)) return@entryLoop
                    if (strictFamily && (!AiProfiles.childAllowed(c, entry) ||
                            topic == "horror")
                    ) return@entryLoop
                    // Topic matching and the exclusion of past programmes apply only to non-exact
                    // search, so only exact hits can reach the archive check.
                    if (!exact && intent.topic != null && !matchesAiTopic(intent.topic, topic)) return@entryLoop
                    if (!exact && live.isPast(now)) return@entryLoop
                    // Запросы «на полчаса» и «покороче» допускают не больше 45 минут оставшегося эфира.
                    if (intent.query in listOf("на полчаса", "покороче") &&
                        live.endTime - maxOf(now, live.startTime) > 45 * 60_000L
                    ) {
                        return@entryLoop
                    }
                    // Programmes that are not on air must start between 18:00 and 23:59 local
                    // time.
                    if (intent.evening && !live.isLive(now)) {
                        val hour = java.util.Calendar.getInstance().apply { timeInMillis = live.startTime }
                            .get(java.util.Calendar.HOUR_OF_DAY)
                        if (hour !in 18..23) return@entryLoop
                    }
                    // Прошедшие передачи предлагаются только при наличии архива.
                    if (live.isPast(now) && EpgHub.archiveUrl(c, entry, live) == null) {
                        return@entryLoop
                    }
                    // Interest in the topic plus the viewer's score for this channel.
                    val score = AiProfiles.score(c, topic, profile) +
                        AiProfiles.itemScore(c, "tv", entry.lockKey)
                    val liveBoost = if (live.isLive(now)) 10.0 else 3.0
                    val sportActive = AiProfiles.score(c, "sport", profile) > 0.0
                    // A final or derby raises the sport boost from 7 to 11.
                    val final = Regex(
                        "финал|дерби|лига чемпионов|чемпионат мира|премьер.?лига",
                        RegexOption.IGNORE_CASE,
                    ).containsMatchIn("${live.title} ${live.description}")
                    // Sport gets a boost only when the viewer has sport interest and the programme
                    // is live or starts within 90 minutes.
                    val sportBoost = if (topic == "sport" && sportActive &&
                        (live.isLive(now) || (live.startTime >= now && live.startTime <= now + 90 * 60_000L))
                    ) if (final) 11.0 else 7.0 else 0.0
                    // Cinema, comedy and sci-fi premieres add 5.
                    val premiere = if (topic in setOf("cinema", "comedy", "scifi") && Regex(
                            "премьер|впервые",
                            RegexOption.IGNORE_CASE,
                        ).containsMatchIn("${live.title} ${live.description}")
                    ) 5.0 else 0.0
                    val vector = AiProfiles.titleAffinity(titlePrefs, live.title)
                    val favorite = if (library.favorite(entry) || entry.lockKey in favoriteIds) 4.0 else 0.0
                    AiResult(
                        entry = entry,
                        program = live,
                        reason = when {
                            exact -> "Совпадение в EPG"
                            sportBoost > 0 -> "Спортивный эфир по вашим интересам"
                            premiere > 0 -> "Премьера в программе вашего ТВ"
                            vector > 0 -> "Похоже на то, что вы смотрите"
                            score > 0 -> "По вашим интересам"
                            favorite > 0 -> "На любимом канале"
                            else -> "Из доступной программы передач"
                        },
                    ).apply {
                        // A zero rating on the result id falls back to the rating of its
                        // contentId.
                        val rating = AiProfiles.rating(
                            c,
                            id,
                        ).takeIf { it != 0 } ?: AiProfiles.rating(c, contentId)
                        if (rating == -1 || id in skip) return@entryLoop
                        // Точное совпадение в EPG заменяет оценку по интересам.
                        val exactEpgScore = if (exact) 100.0 else score
                        // Example: an exact, live hit on a favourite rated 1 scores 100+10+4+10 =
                        // 124 plus any boosts and title affinity; rating 2 subtracts 8.
                        found += copy(
                            score = exactEpgScore + liveBoost + favorite + sportBoost + premiere +
                                vector +
                                when (rating) {
                                    1 -> 10; 2 -> -8; else -> 0
                                },
                        )
                    }
                }
            }
        }
        // The scan stops early once the deadline passes, and the caller is told the results may be
        // incomplete.
        if (SystemClock.elapsedRealtime() > deadline) onPartial()
        // When no programme qualified, channels are offered by topic interest; exact is false
        // here, so the fallback reason is always used.
        if (!exact && found.isEmpty()) channels.forEach { entry ->
            val topic = aiTopic(entry.channel.group)
            if (topic in requestedBanned || topic == "horror" && profile != ViewerKind.ADULT ||
                strictFamily && !AiProfiles.childAllowed(c, entry) ||
                !exact && intent.topic != null && !matchesAiTopic(intent.topic, topic)
            ) return@forEach
            AiResult(
                entry,
                null,
                if (exact) "Совпадение названия канала" else "Канал по интересам; программа не найдена",
                AiProfiles.score(
                    c,
                    topic,
                    profile,
                ) + AiProfiles.itemScore(c, "tv", entry.lockKey),
            ).takeIf {
                it.id !in skip && AiProfiles.rating(
                    c,
                    it.id,
                ) != -1 && AiProfiles.rating(c, it.contentId) != -1
            }?.let(found::add)
        }
        // The first copy of each id is kept, so channel-name hits win over later EPG hits. Results
        // are sorted by score and, on ties, by earliest start, with channel-only results treated
        // as starting now.
        val sorted = found.distinctBy { it.id }.sortedWith(
            compareByDescending<AiResult> { it.score }
                .thenBy { it.program?.startTime ?: now },
        ).take(120)
        (sorted)
    }
}

/** The programme on air now on [entry]'s channel, from the guide. */
internal fun aiCurrentProgram(context: Context, entry: ChannelEntry): EpgProgram? = EpgHub.view(context, entry).current
