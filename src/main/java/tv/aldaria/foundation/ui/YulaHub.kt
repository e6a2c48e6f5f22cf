/*
 * Runs a home-network remote control. start finds a site-local IPv4 address on a Wi-Fi or Ethernet
 * network that is not a VPN, opens a YulaServer there and returns its URL. Server callbacks
 * publish pairing and connection state through pending and hostState, and each text command goes
 * through execute, which either answers at once or queues a YulaAction that collectors of actions
 * receive. A generation counter is raised by stop and captured by start, so callbacks, queued
 * actions and running commands from an earlier session are rejected. start always calls stop
 * first, so the hub keeps one server at a time.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.KeyEvent
import java.io.IOException
import java.net.Inet4Address
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

object YulaHub {
    /**
     * The running server, or null between stop and the next successful start.
     */
    @Volatile
    private var server: YulaServer? = null
    @Volatile
    internal var generation = 0L
    /**
     * IP address of the device waiting for pairing approval, or empty when none is waiting.
     */
    val pending = MutableStateFlow("")
    val hostState = MutableStateFlow(YulaHostState())
    /**
     * Bounded to 8; enqueue uses trySend, so a full queue makes it return false and execute
     * answers "Пульт занят" instead of suspending.
     */
    private val actionQueue = Channel<YulaAction>(capacity = 8)
    val actions: Flow<YulaAction> = actionQueue.receiveAsFlow()
    internal val commandScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dialogue = YulaDialogue()
    internal val channelIndex = YulaChannelIndexCache()

    /**
     * A session is current only while its generation is still the latest and the server exists and
     * is open, so a generation from an earlier start fails even while a newer server runs.
     */
    internal fun current(expected: Long): Boolean {
        val active = server
        return generation == expected && active != null && !active.isClosed
    }

    fun isActionCurrent(context: Context, command: YulaAction): Boolean {
        // Besides age, the action is dropped when the active profile differs from the one stamped
        // by enqueue, or when its channel has since been disallowed or locked; an action stamped
        // with generation 3 fails once stop has moved generation to 4.
        val age = System.nanoTime() - command.createdAtNanos
        // Actions expire ten seconds after they were created.
        return current(command.generation) &&
            age in 0L..10_000_000_000L &&
            command.profile == AiProfiles.active(context) &&
            (command.channel == null || AiProfiles.allowed(context, command.channel) &&
                !ChannelLibrary(context).locked(command.channel))
    }

    /**
     * Stamps the session generation and the active profile used later by isActionCurrent;
     * synchronization with stop keeps the check and send from interleaving with the queue drain.
     */
    @Synchronized
    internal fun enqueue(context: Context, expected: Long, command: YulaAction): Boolean =
        current(expected) && actionQueue.trySend(
            command.copy(generation = expected, profile = AiProfiles.active(context))
        ).isSuccess

    /**
     * The shared dialogue state is touched only under the hub lock and only for the current
     * session.
     */
    @Synchronized
    internal fun follow(expected: Long, raw: String, policy: String): YulaFollowUp =
        if (current(expected)) dialogue.follow(raw, policy)
        else YulaFollowUp.Reply("Пульт отключён")

    @Synchronized
    internal fun clarify(expected: Long, matches: List<ChannelEntry>, policy: String): String =
        if (current(expected)) dialogue.offer(matches, policy) else "Пульт отключён"

    /**
     * Order matters: the generation is raised before the server closes, so a closed callback from
     * the old server sees a mismatch and cannot overwrite the reset hostState.
     */
    @Synchronized
    fun stop() {
        generation += 1
        dialogue.clear()
        // Cancels running commands and the channel preparation job but keeps the scope usable for
        // the next start.
        commandScope.coroutineContext.cancelChildren()
        server?.close()
        server = null
        pending.value = ""
        hostState.value = YulaHostState(generation)
        // Drains queued actions so none from the old session is delivered after a restart.
        while (true) {
            if (actionQueue.tryReceive().isFailure) break
        }
    }

    fun approve() {
        server?.approve()
        pending.value = ""
    }

    /**
     * Empty when there is no server or it has closed.
     */
    fun address(): String = server?.takeUnless { it.isClosed }?.let { it.url() }.orEmpty()

    @Synchronized
    @Throws(IOException::class)
    fun start(context: Context): String {
        stop()
        // Checked after stop, so a refused start still leaves the hub stopped; require throws
        // IllegalArgumentException with this message.
        require(SiteAccess.state.value.permitted) { "Активируйте приложение" }
        val app = context.applicationContext
        // Read after stop has raised it, so this session owns the new value.
        val expected = generation
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Keeps only non-VPN Wi-Fi or Ethernet networks and moves the active one to the front; the
        // stable sort leaves the others in their original order.
        val networks = connectivity.allNetworks
            .filter { network ->
                connectivity.getNetworkCapabilities(network)?.let { capabilities ->
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                } == true
            }
            .sortedBy { if (it == connectivity.activeNetwork) 0 else 1 }
        val wifi = networks
            .flatMap { network -> connectivity.getLinkProperties(network)?.linkAddresses.orEmpty().asSequence() }
            .map { it.address }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }?.hostAddress
            ?: error("Подключите устройства к одной домашней сети Wi-Fi или Ethernet")
        val localServer = YulaServer(
            wifi,
            object : YulaServer.Listener {
                // pairing and closed check only the generation, while connected also requires the
                // server to be open.
                override fun pairing(ip: String) {
                    if (generation == expected) {
                        pending.value = ip
                        hostState.value = YulaHostState(expected, YulaHostPhase.APPROVAL)
                    }
                }

                override fun connected() {
                    if (current(expected)) {
                        pending.value = ""
                        hostState.value = YulaHostState(expected, YulaHostPhase.CONNECTED)
                    }
                }

                override fun closed() {
                    if (generation == expected) {
                        pending.value = ""
                        hostState.value = YulaHostState(expected)
                    }
                }

                // runBlocking holds the server's calling thread until execute finishes; the
                // diagnostic line converts nanoseconds to milliseconds (2_500_000_000 ns gives
                // 2500 мс) and labels the result a timeout when the reply contains "вовремя".
                override fun command(text: String): String = runBlocking {
                    val startedAt = System.nanoTime()
                    yulaRunCommand(commandScope) { execute(app, text, expected) }
                        .also {
                            AppDiagnostics.event(
                                "Юла · ${yulaVoiceCommand(text).kind} · ${(System.nanoTime() - startedAt) / 1_000_000} мс · ${if (it.contains("вовремя")) "таймаут" else "ответ отправлен"}"
                            )
                        }
                }
            }
        ).also {
            server = it
        }
        // WAITING is published only after server has been assigned, so current(expected) already
        // holds for this session.
        hostState.value = YulaHostState(expected, YulaHostPhase.WAITING)
        // Warms the channel index in the background; cancellation is rethrown so stop can end the
        // job, while other failures are only recorded.
        commandScope.launch {
            try {
                val entries = AiCatalog.entries(app)
                ensureActive()
                channelIndex.get(entries) { ensureActive() }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                AppDiagnostics.record("Юла · подготовка каналов", exception)
            }
        }
        return localServer.url()
    }

    /**
     * Rechecked just before each side effect, because access, session or profile may change while
     * a command runs.
     */
    private fun permitted(expected: Long, context: Context, profile: ViewerKind): Boolean =
        SiteAccess.state.value.permitted &&
            current(expected) &&
            AiProfiles.active(context) == profile

    internal suspend fun execute(
        context: Context,
        text: String,
        expected: Long
    ): String = withContext(Dispatchers.Default) {
        if (!SiteAccess.state.value.permitted || !current(expected)) return@withContext "Пульт отключён"
        val profile = AiProfiles.active(context)
        // Builds a key such as "CHILD:3:7" that changes whenever the profile, the profile revision
        // or the library revision changes.
        val selectionPolicy = buildString {
            append(profile.name)
            append(':')
            append(AiProfiles.revision.value)
            append(':')
            append(LibraryRevision.value.value)
        }
        // A pending dialogue step is resolved first: Reply answers directly, Selected opens the
        // chosen channel, and any other result falls through to command parsing.
        when (val follow = follow(expected, text, selectionPolicy)) {
            is YulaFollowUp.Reply -> return@withContext follow.text
            is YulaFollowUp.Selected -> {
                val entry = AiCatalog.entries(context)
                    .firstOrNull { it.lockKey == follow.key }
                currentCoroutineContext().ensureActive()
                // Access is checked again because the selection may have been offered before a
                // lock or profile change.
                if (entry == null || !AiProfiles.allowed(context, entry) || ChannelLibrary(context).locked(entry)) {
                    return@withContext "Этот канал сейчас недоступен. Назовите другой."
                }
                return@withContext if (enqueue(context, expected, YulaAction(channel = entry))) {
                    "Открываем ${entry.channel.name}"
                } else "Пульт занят"
            }
            else -> Unit
        }
        val command = yulaVoiceCommand(text)
        currentCoroutineContext().ensureActive()
        if (command.kind == "REPLY") return@withContext command.text
        // Maps remote-button kinds to key codes; other kinds give null and continue below.
        when (val buttonStep = when (command.kind) {
            "MENU" -> KeyEvent.KEYCODE_MENU
            "OK" -> KeyEvent.KEYCODE_DPAD_CENTER
            "UP" -> KeyEvent.KEYCODE_DPAD_UP
            "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
            "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
            "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "BACK" -> KeyEvent.KEYCODE_BACK
            else -> null
        }) {
            null -> Unit
            else -> return@withContext if (enqueue(context, expected, YulaAction(key = buttonStep))) {
                "Команда принята"
            } else "Пульт занят"
        }
        // Volume changes run on the main thread. VOLUME_SET scales a percentage with integer math,
        // so with a maximum of 15 and value 40 the result is 15*40/100 = 6. Any other VOLUME_ kind
        // not listed raises the volume.
        if (command.kind.startsWith("VOLUME") || command.kind in listOf("MUTE", "UNMUTE")) {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            withContext(Dispatchers.Main) {
                currentCoroutineContext().ensureActive()
                if (permitted(expected, context, profile)) {
                    if (command.kind == "VOLUME_SET") audio.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * command.value / 100,
                        AudioManager.FLAG_SHOW_UI
                    ) else audio.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        when (command.kind) {
                            "VOLUME_DOWN" -> AudioManager.ADJUST_LOWER
                            "MUTE" -> AudioManager.ADJUST_MUTE
                            "UNMUTE" -> AudioManager.ADJUST_UNMUTE
                            else -> AudioManager.ADJUST_RAISE
                        },
                        AudioManager.FLAG_SHOW_UI
                    )
                }
            }
            // Reports the volume as read now, for example "Громкость: 6 из 15", even when the
            // permission check skipped the change.
            return@withContext "Громкость: " +
                "${audio.getStreamVolume(AudioManager.STREAM_MUSIC)} из " +
                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        }
        // The child profile is refused the LAMPA, NIGHT and ANIME pages; SEARCH always opens page
        // "AI" and carries the text as the query.
        if (command.kind == "PAGE" || command.kind == "SEARCH") {
            if (command.text in listOf("LAMPA", "NIGHT", "ANIME") &&
                AiProfiles.active(context) == ViewerKind.CHILD
            ) return@withContext "Этот раздел закрыт в детском профиле"
            return@withContext if (enqueue(
                    context,
                    expected,
                    YulaAction(
                        page = if (command.kind == "SEARCH") "AI" else command.text,
                        query = if (command.kind == "SEARCH") command.text else ""
                    )
                )
            ) {
                if (command.kind == "SEARCH") "Открываю поиск на ТВ и в Кино" else "Открываю раздел"
            } else "Пульт занят"
        }
        if (command.kind == "INPUT" || command.kind == "CLEAR_TEXT") {
            // CLEAR_TEXT writes an empty string, and the lambda lets YulaInput check access before
            // writing.
            return@withContext YulaInput.write(if (command.kind == "CLEAR_TEXT") "" else command.text) {
                permitted(expected, context, profile)
            }
        }
        if (command.kind in listOf(
                "PLAY",
                "PAUSE",
                "SEEK",
                "NEXT",
                "PREVIOUS",
                "EPG",
                "ARCHIVE",
                "LIVE",
                "FAVORITE_ADD",
                "FAVORITE_REMOVE",
                "GLOBAL_ADD",
                "GLOBAL_REMOVE",
                "QUALITY",
                "AUDIO"
            )
        ) {
            // Playback kinds are handed over with the same permission check as a callback.
            return@withContext YulaPlayback.execute(command) { permitted(expected, context, profile) }
        }
        // Every kind not handled above except CHANNEL gets a request to clarify.
        if (command.kind != "CHANNEL") {
            return@withContext "Уточните команду"
        }
        val requested = command.text
        val library = ChannelLibrary(context)
        val entries = AiCatalog.entries(context)
        currentCoroutineContext().ensureActive()
        // Captured once so the index callback can check cancellation through a plain context
        // reference.
        val commandContext = currentCoroutineContext()
        val matches = channelIndex
            .get(entries) { commandContext.ensureActive() }
            .matches(requested)
            .filter {
                currentCoroutineContext().ensureActive()
                AiProfiles.allowed(context, it) && !library.locked(it)
            }
            .distinctBy { yulaChannelName(it.channel.name) }
        if (matches.isEmpty()) return@withContext requested.let {
            "Канал «$it» не найден среди доступных. Назовите канал, например: Юла, включи Матч ТВ."
        }
        // More than one match starts a clarification through the dialogue, after access is
        // confirmed once more.
        if (matches.size > 1) {
            currentCoroutineContext().ensureActive()
            if (!permitted(expected, context, profile)) return@withContext "Пульт отключён"
            return@withContext clarify(expected, matches, selectionPolicy)
        }
        // Exactly one match remains here; current is checked again after the index work before the
        // channel is queued.
        val entry = matches.single()
        currentCoroutineContext().ensureActive()
        if (!current(expected)) return@withContext "Пульт отключён"
        return@withContext if (enqueue(context, expected, YulaAction(channel = entry))) {
            "Открываем ${entry.channel.name}"
        } else "Пульт занят"
    }
}
