/*
 * Hosts the app's single activity, which reports start and stop to the update monitor, site access
 * and diagnostics, then composes one screen at a time. Navigation state lives in Compose state
 * created inside setContent: the current page, a selected live channel, the cinema and AI queries,
 * the child section and a night movie. The site-access flag gates everything except the Yula
 * screen, and the effects keyed on it re-run whenever access flips. Launch extras feed an AI
 * search and an EPG reminder request into that state. Reminder ids from onNewIntent reach the
 * composition through a state-backed field.
 */
package tv.aldaria.foundation

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.distinctUntilChanged
import tv.aldaria.foundation.ui.A4AiScreen
import tv.aldaria.foundation.ui.A4CinemaEntryScreen
import tv.aldaria.foundation.ui.A4ContinueCinemaScreen
import tv.aldaria.foundation.ui.A4HomeScreen
import tv.aldaria.foundation.ui.A4IptvScreen
import tv.aldaria.foundation.ui.A4LampaScreen
import tv.aldaria.foundation.ui.A4LicenseScreen
import tv.aldaria.foundation.ui.A4NativeCinemaScreen
import tv.aldaria.foundation.ui.A4ProfileScreen
import tv.aldaria.foundation.ui.A4SettingsScreen
import tv.aldaria.foundation.ui.A4YulaScreen
import tv.aldaria.foundation.ui.AiProfiles
import tv.aldaria.foundation.ui.AppDiagnostics
import tv.aldaria.foundation.ui.AppUpdateMonitor
import tv.aldaria.foundation.ui.Artury4Theme
import tv.aldaria.foundation.ui.ChannelEntry
import tv.aldaria.foundation.ui.ChildCinemaScreen
import tv.aldaria.foundation.ui.ChildSection
import tv.aldaria.foundation.ui.CinemaMovie
import tv.aldaria.foundation.ui.DeviceSetupGate
import tv.aldaria.foundation.ui.DeviceSurface
import tv.aldaria.foundation.ui.EpgReminderHost
import tv.aldaria.foundation.ui.IptvPlayerScreen
import tv.aldaria.foundation.ui.SiteAccess
import tv.aldaria.foundation.ui.SiteAccessGate
import tv.aldaria.foundation.ui.ViewerKind
import tv.aldaria.foundation.ui.YulaHostPhase
import tv.aldaria.foundation.ui.YulaHub
import tv.aldaria.foundation.ui.nightLampaCard

class MainActivity : ComponentActivity() {
    /**
     * Reminder id from the "epg_reminder_id" extra, kept in Compose state so that a new intent
     * recomposes EpgReminderHost; reset to empty through its onConsumed callback.
     */
    private var reminderRequest by mutableStateOf("")

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity intent makes later reads of intent, such as the ai_search lookup
        // in the access effect, see this intent rather than the launch one.
        setIntent(intent)
        reminderRequest = intent.getStringExtra("epg_reminder_id").orEmpty()
    }

    override fun onStart() {
        super.onStart()
        // Each of these foreground calls has a matching background call in onStop.
        AppUpdateMonitor.foreground(applicationContext)
        SiteAccess.foreground()
        AppDiagnostics.foreground(true)
    }

    override fun onStop() {
        // The background calls run before super.onStop.
        AppUpdateMonitor.background()
        SiteAccess.background()
        AppDiagnostics.foreground(false)
        super.onStop()
    }

    /** Yula-хост останавливается только при окончательном закрытии активити. */
    override fun onDestroy() {
        if (isFinishing) YulaHub.stop()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reminderRequest = intent.getStringExtra("epg_reminder_id").orEmpty()
        // Both services are started before setContent, so the UI below reads SiteAccess.state only
        // after start has been called.
        AppDiagnostics.start(applicationContext)
        SiteAccess.start(applicationContext)
        setContent {
            Artury4Theme {
                DeviceSetupGate {
                DeviceSurface {
                    // Bumped whenever an AI search arrives through an intent; it is the key around
                    // A4AiScreen, so each bump rebuilds that screen with the new query.
                    val refreshRevision = remember { mutableIntStateOf(0) }
                    var refreshState by refreshRevision
                    // Seeded from the ai_search extra; blank when the extra is absent.
                    val aiQuery = remember { mutableStateOf(intent.getStringExtra("ai_search").orEmpty()) }
                    var aiSearch by aiQuery
                    val liveChannel = remember { mutableStateOf<ChannelEntry?>(null) }
                    var selectedLive by liveChannel
                    val cinemaQuery = remember { mutableStateOf("") }
                    var cinemaSearch by cinemaQuery
                    var selectedNightMovie by remember { mutableStateOf<CinemaMovie?>(null) }
                    val childSection = remember { mutableStateOf<ChildSection?>(null) }
                    var childCinemaSection by childSection
                    // A non-blank launch search opens on the AI page, otherwise on home.
                    val page = remember { mutableStateOf(if (aiSearch.isNotBlank()) AppPage.AI else AppPage.HOME) }
                    // Back из любого раздела, кроме главной и ТВ, возвращает на главную.
                    BackHandler(enabled = page.value != AppPage.HOME && page.value != AppPage.TV) {
                        // The TV screen is left out of this handler and receives back presses
                        // itself, as does home.
                        page.value = AppPage.HOME
                    }
                    // Доступ к сайту; пока значения нет, считаем, что доступа нет.
                    val permitted = remember {
                        // Only changes of the permitted flag reach the UI; other fields of the
                        // access state do not cause recomposition here.
                        PermittedFlow(SiteAccess.state).distinctUntilChanged()
                    }.collectAsState(initial = false)
                    // Starts as false through the collectAsState initial value, so the access gate
                    // shows until the flow emits true.
                    val accessGranted by permitted
                    val accessChecked = remember { mutableStateOf(false) }
                    // Because accessGranted is a key, the effect is cancelled and restarted each
                    // time access flips; the shared state holders are passed in so it can change
                    // the page and live channel.
                    LaunchedEffect(accessGranted, PermissionCheckEffect(permitted, accessChecked, liveChannel, page))
                    // Phone remote actions run while access is granted.
                    LaunchedEffect(
                        accessGranted,
                        ActionCollectionEffect(permitted, this@MainActivity, page, liveChannel, cinemaQuery, childSection, aiQuery, refreshRevision),
                    )
                    // Runs once access is granted and again after each change to true.
                    LaunchedEffect(accessGranted) {
                        if (!accessGranted) return@LaunchedEffect
                        val search = intent.getStringExtra("ai_search").orEmpty()
                        if (search.isNotBlank()) {
                            // Clears the live channel, cinema search and child section first,
                            // because a non-null selectedLive would show the player in place of
                            // the AI page.
                            aiSearch = search
                            selectedLive = null
                            cinemaSearch = ""
                            childCinemaSection = null
                            // Changing the key rebuilds A4AiScreen even when the page is already
                            // AI, so it picks up the new initialQuery.
                            refreshState++
                            page.value = AppPage.AI
                        }
                    }
                    // Запрос телефона на управление приложением показывается
                    // поверх любого экрана.
                    val yulaPending = YulaHub.pending.collectAsState()
                    val yulaHostState = YulaHub.hostState.collectAsState()
                    // The approval dialog needs granted access, the APPROVAL phase and a non-blank
                    // pending value, which is the phone shown in the text.
                    if (accessGranted &&
                        yulaHostState.value.phase == YulaHostPhase.APPROVAL &&
                        yulaPending.value.isNotBlank()
                    ) {
                        AlertDialog(
                            onDismissRequest = { YulaHub.stop() },
                            confirmButton = {
                                TextButton(onClick = { YulaHub.approve() }) { Text("Разрешить") }
                            },
                            dismissButton = {
                                TextButton(onClick = { YulaHub.stop() }) { Text("Отменить") }
                            },
                            title = { Text("Открыть доступ по Яуле") },
                            text = {
                                Text(
                                    "Телефон в домашней сети: ${yulaPending.value}. " +
                                        "Разрешить управление приложением?",
                                )
                            },
                        )
                    }
                    // Checked before the access test, so the gate's onYula callback can open this
                    // screen without access; allowHost is then false.
                    if (page.value == AppPage.YULA) {
                        // The guard keeps a late back callback from changing the page after
                        // another screen has already been chosen.
                        A4YulaScreen(onBack = { if (page.value == AppPage.YULA) page.value = AppPage.HOME }, allowHost = accessGranted)
                    } else if (!accessGranted) {
                        // Без доступа показывается только шлюз доступа.
                        SiteAccessGate(onExit = { finish() }, onYula = { page.value = AppPage.YULA })
                    } else if (selectedLive != null) {
                        // Copied into a local because a delegated property can't be smart-cast
                        // after the null check.
                        val live = selectedLive!!
                        // The player receives a one-item list, so it can only show the chosen
                        // channel.
                        IptvPlayerScreen(channels = listOf(live), initialIndex = 0, onBack = { selectedLive = null })
                    } else when (page.value) {
                        // onCinema clears any leftover search and child section, so the cinema
                        // opens fresh; onOpenChildSection turns the section name into a
                        // ChildSection with valueOf, which throws for a name the enum doesn't
                        // have.
                        AppPage.HOME -> A4HomeScreen(
                            onSettings = { page.value = AppPage.SETTINGS },
                            onTv = { page.value = AppPage.TV },
                            onCinema = { cinemaSearch = ""; childCinemaSection = null; page.value = AppPage.CINEMA },
                            onAi = { page.value = AppPage.AI },
                            onSearch = { page.value = AppPage.SEARCH },
                            onLastChannel = { page.value = AppPage.LAST_CHANNEL },
                            onContinueMovie = { page.value = AppPage.CONTINUE_MOVIE },
                            onProfiles = { page.value = AppPage.PROFILE },
                            onSimilar = { page.value = AppPage.RECOMMENDED },
                            onRecommendationPick = { cinemaSearch = it; page.value = AppPage.CINEMA },
                            onOpenChildSection = { section ->
                                childCinemaSection = ChildSection.valueOf(section)
                                cinemaSearch = ""
                                page.value = AppPage.CINEMA
                            },
                            onActivation = { page.value = AppPage.LICENSE },
                            onYula = { page.value = AppPage.YULA },
                        )
                        AppPage.LAMPA -> {
                            val movie = selectedNightMovie
                            // Back clears the movie so a later LAMPA visit starts empty.
                            A4LampaScreen(onBack = { selectedNightMovie = null; page.value = AppPage.HOME },
                                // Без ключа карточки из источника ищем по названию.
                                initialCard = movie?.let { nightLampaCard(it) }.orEmpty(),
                                initialQuery = movie?.takeIf { nightLampaCard(it).isBlank() }?.let { it.originalTitle.ifBlank { it.title } }.orEmpty(),
                            )
                        }
                        // Picking a movie stores it and switches to LAMPA, where it is handed over
                        // as a card or a query.
                        AppPage.NIGHT -> A4NativeCinemaScreen(onBack = { page.value = AppPage.HOME }, onOpenLampa = { selectedNightMovie = it; page.value = AppPage.LAMPA })
                        // Same screen as NIGHT, opened on the anime_auto source with no Lampa
                        // callback.
                        AppPage.ANIME -> A4NativeCinemaScreen(onBack = { page.value = AppPage.HOME }, initialSource = "anime_auto")
                        AppPage.YULA -> A4YulaScreen(
                            onBack = { if (page.value == AppPage.YULA) page.value = AppPage.HOME },
                            allowHost = accessGranted,
                        )
                        AppPage.LICENSE -> A4LicenseScreen(onBack = { page.value = AppPage.HOME })
                        AppPage.PROFILE -> A4ProfileScreen(onBack = { page.value = AppPage.HOME })
                        AppPage.SETTINGS -> A4SettingsScreen(onBack = { page.value = AppPage.HOME })
                        AppPage.TV -> A4IptvScreen(onBack = { page.value = AppPage.HOME })
                        // The active viewer kind is read while composing, so the choice reflects
                        // the profile in effect on each recomposition.
                        AppPage.CINEMA -> if (AiProfiles.active(applicationContext) == ViewerKind.CHILD) {
                            // Child viewers get the section chosen on home, or null when they came
                            // through onCinema.
                            ChildCinemaScreen(onBack = { page.value = AppPage.HOME }, initialSection = childCinemaSection)
                        } else {
                            // Adult viewers get the cinema search, which is set by a
                            // recommendation pick.
                            A4CinemaEntryScreen(onBack = { page.value = AppPage.HOME }, initialQuery = cinemaSearch)
                        }
                        AppPage.AI -> key(refreshState) { A4AiScreen(onBack = { page.value = AppPage.HOME }, initialQuery = aiSearch) }
                        // The IPTV screen is reused with searchOnly for the search page.
                        AppPage.SEARCH -> A4IptvScreen(onBack = { page.value = AppPage.HOME }, searchOnly = true)
                        // The lastOnly flag serves the last-channel page.
                        AppPage.LAST_CHANNEL -> A4IptvScreen(onBack = { page.value = AppPage.HOME }, lastOnly = true)
                        AppPage.CONTINUE_MOVIE -> A4ContinueCinemaScreen(onBack = { page.value = AppPage.HOME })
                        // Unlike the AI page, this one has no key, so it keeps its state across
                        // the refresh counter.
                        AppPage.RECOMMENDED -> A4AiScreen(
                            onBack = { page.value = AppPage.HOME },
                            initialQuery = "Найди что-то интересное",
                        )
                    }
                    // The reminder host exists only while access is granted; opening a channel
                    // sets selectedLive, which shows the player over whatever page is current.
                    if (accessGranted) EpgReminderHost(requestId = reminderRequest, onConsumed = { reminderRequest = "" }, onOpenChannel = { selectedLive = it })
                }
                }
            }
        }
    }
}
