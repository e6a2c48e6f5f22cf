/*
 * Chooses how a Lampa playback request is opened: the app's own player, the Lampa web player, or
 * an external video app found through the package manager. lampaExternalIntent builds the
 * ACTION_VIEW intent that is used both to discover players and to launch one, and
 * lampaExternalPlayers turns that discovery into a sorted list. LampaPlaybackChooser reacts to
 * each new request by applying the choice saved in LampaPlayerPreferences or by showing
 * LampaPlayerDialog. LampaPlaybackSettings edits the same saved choice outside playback. A saved
 * external choice is checked against the installed players before use and is cleared when it is
 * gone.
 */
package tv.aldaria.foundation.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

fun lampaExternalIntent(request: LampaNativePlayback, component: ComponentName? = null): Intent {
    val stream = request.movie.streams.first()
    return Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(stream.url), "video/*").apply {
        this.component = component
        putExtra(Intent.EXTRA_TITLE, request.movie.title)
        putExtra("title", request.movie.title)
        // Clamps the Long position into Int range, so 5_000_000_000 becomes 2147483647 and a
        // negative value becomes 0.
        putExtra("position", request.position.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt())
        putExtra("return_result", true)
        if (stream.headers.isNotEmpty()) {
            // Flattens the headers into alternating key and value entries, so {A=1, B=2} becomes
            // [A, 1, B, 2].
            putExtra("headers", stream.headers.flatMap { listOf(it.key, it.value) }.toTypedArray())
            // Passes the same headers a second time, as a Bundle keyed by header name.
            putExtra("http-header-fields", Bundle().apply { stream.headers.forEach { putString(it.key, it.value) } })
        }
        if (stream.subtitles.isNotEmpty()) {
            // Subtitle URIs and their labels are parallel arrays, matched by index.
            putExtra("subs", stream.subtitles.map { Uri.parse(it.url) }.toTypedArray())
            putExtra("subs.name", stream.subtitles.map { it.label }.toTypedArray())
        }
    }
}

fun lampaExternalPlayers(
    context: Context,
    request: LampaNativePlayback? = null,
): List<LampaExternalPlayer> {
    val discovery = request?.let(::lampaExternalIntent)
        ?: Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://video.invalid/movie.mp4"), "video/*")
    // Any exception from the query or label loading yields an empty player list instead of
    // propagating.
    return runCatching<List<LampaExternalPlayer>> {
        @Suppress("DEPRECATION")
        val flags = PackageManager.MATCH_DEFAULT_ONLY
        // MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents through the
        // default category.
        context.packageManager.queryIntentActivities(discovery, flags)
        .mapNotNull { resolved ->
            val activity = resolved.activityInfo ?: return@mapNotNull null
            // Drops disabled or unexported activities and this app's own activities, so the app
            // never offers itself as an external player.
            if (
                !activity.enabled ||
                !activity.exported ||
                !activity.applicationInfo.enabled ||
                activity.packageName == context.packageName
            ) return@mapNotNull null
            LampaExternalPlayer(
                component = ComponentName(activity.packageName, activity.name),
                title = resolved.loadLabel(context.packageManager).toString(),
            )
        }
        .distinctBy { it.component }
        .sortedBy { it.title.lowercase() }
    }.getOrElse { emptyList() }
}

/**
 * Only external choices depend on what is installed; native, lampa and any other kind count as
 * always available.
 */
fun lampaChoiceAvailable(choice: LampaPlayerChoice, players: List<LampaExternalPlayer>): Boolean =
    when (choice.kind) {
        "external" -> players.any { it.component == choice.component }
        else -> true
    }

/**
 * A null choice maps to the "ask every time" label, and an external choice whose component is no
 * longer listed gets the unavailable label.
 */
fun lampaChoiceLabel(choice: LampaPlayerChoice?, players: List<LampaExternalPlayer>): String =
    when (choice?.kind) {
        "native" -> "Встроенный плеер АРТУРЫ4"
        "lampa" -> "Плеер Lampa"
        "external" -> players.firstOrNull { it.component == choice?.component }?.title
            ?: "Внешний плеер недоступен"
        else -> "Спрашивать каждый раз"
    }

@Composable
fun LampaPlayerDialog(
    players: List<LampaExternalPlayer>,
    error: String = "",
    rememberOption: Boolean = true,
    onChoose: (LampaPlayerChoice, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts unchecked each time the dialog enters composition.
    var rememberChoice by remember { mutableStateOf(false) }
    // Switches the dialog body between the main options and the list of installed players.
    var askExternal by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // Keyed on askExternal, so focus moves again whenever the body switches between the two views.
    LaunchedEffect(askExternal) {
        // Wait one frame so the focus target is attached before requesting focus.
        withFrameNanos {}
        // Failures are swallowed, so a focus request that cannot be served does not crash the
        // dialog.
        runCatching { focus.requestFocus() }
    }

    // Back from the player list returns to the main options and only closes the dialog from the
    // main view.
    AlertDialog(
        onDismissRequest = {
            if (askExternal) {
                askExternal = false
            } else {
                onDismiss()
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text(if (askExternal) "Установленные плееры" else "Как открыть видео?") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (error.isNotBlank()) {
                    Text(error, color = actionRed)
                }
                // Hidden in settings, where every pick is saved regardless of the flag.
                if (rememberOption) {
                    TvActionButton(
                        text = "${if (rememberChoice) "☑" else "☐"} Запомнить выбор",
                        selected = rememberChoice,
                        modifier = Modifier.fillMaxWidth(),
                    ) { rememberChoice = !rememberChoice }
                }
                if (askExternal) {
                    // Only the first player button carries the focus requester.
                    players.forEachIndexed { index, player ->
                        TvActionButton(
                            player.title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .let { if (index == 0) it.focusRequester(focus) else it },
                        ) { onChoose(LampaPlayerChoice("external", player.component), rememberChoice) }
                    }
                    if (players.isEmpty()) Text("Установленных видеоплееров не найдено.")
                    // Takes focus only when the list is empty, so exactly one button in the
                    // external view holds the requester.
                    TvActionButton(
                        "К вариантам просмотра",
                        modifier = Modifier
                            .fillMaxWidth()
                            .let { if (players.isEmpty()) it.focusRequester(focus) else it },
                    ) { askExternal = false }
                } else {
                    // Holds the focus requester in the main view.
                    TvActionButton(
                        "Встроенный плеер АРТУРЫ4",
                        modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    ) { onChoose(LampaPlayerChoice.Native, rememberChoice) }
                    TvActionButton("Плеер Lampa", modifier = Modifier.fillMaxWidth()) {
                        onChoose(LampaPlayerChoice.Web, rememberChoice)
                    }
                    TvActionButton("Плеер из системы", modifier = Modifier.fillMaxWidth()) { askExternal = true }
                }
            }
        },
    )
}

@Composable
fun LampaPlaybackChooser(
    playback: LampaNativePlayback?,
    onNative: (LampaNativePlayback) -> Unit,
    onWeb: () -> Unit,
    onCancel: () -> Unit,
    onConsumed: () -> Unit,
) {
    val context = LocalContext.current
    val preferences = remember { LampaPlayerPreferences(context) }
    var showDialog by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var players by remember { mutableStateOf<List<LampaExternalPlayer>>(emptyList()) }
    // The launcher callback outlives recompositions, so it reads the latest onCancel through the
    // updated state.
    val currentOnCancel by rememberUpdatedState(onCancel)
    // Whatever result the external player returns, playback is treated as finished and onCancel
    // runs.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { currentOnCancel() }

    // Runs the chosen player and saves the choice only after it starts; the failure paths clear
    // the preference and reopen the dialog without calling onConsumed.
    fun choose(choice: LampaPlayerChoice, remember: Boolean) {
        // Without a pending request, nothing happens.
        val request = playback ?: return
        when (choice.kind) {
            "native" -> onNative(request)
            "lampa" -> onWeb()
            "external" -> {
                // Queries the installed players again at launch time, because the list held in
                // state may be stale.
                if (!lampaChoiceAvailable(choice, lampaExternalPlayers(context, request))) {
                    preferences.save(null)
                    players = lampaExternalPlayers(context, request)
                    error = "Этот плеер недоступен. Выберите другой."
                    showDialog = true
                    return
                }
                try {
                    launcher.launch(lampaExternalIntent(request, choice.component))
                } catch (_: Exception) {
                    preferences.save(null)
                    error = "Не удалось открыть плеер. Выберите другой."
                    showDialog = true
                    return
                }
            }
            else -> return
        }
        // A choice is stored only when the user asked for it, and only after its launch succeeded.
        if (remember) preferences.save(choice)
        showDialog = false
        onConsumed()
    }

    // Runs once per new request; a usable saved choice is applied directly with remember false,
    // since it is already stored.
    LaunchedEffect(playback) {
        if (playback == null) return@LaunchedEffect
        error = ""
        players = lampaExternalPlayers(context, playback)
        val choice = preferences.read()
        if (choice != null && lampaChoiceAvailable(choice, players)) {
            choose(choice, remember = false)
        } else {
            // An unavailable saved choice is removed so the next request does not fail the same
            // way, and the dialog explains why it appeared.
            if (choice != null) {
                preferences.save(null)
                error = "Сохранённый плеер недоступен. Выберите другой."
            }
            showDialog = true
        }
    }

    // The dialog needs a pending request, because choose ignores choices made without one.
    if (showDialog && playback != null) {
        LampaPlayerDialog(
            players = players,
            error = error,
            onChoose = ::choose,
            onDismiss = {
                showDialog = false
                onConsumed()
                onCancel()
            },
        )
    }
}

/**
 * Shows and edits the saved player outside playback.
 */
@Composable
fun LampaPlaybackSettings() {
    val context = LocalContext.current
    val preferences = remember { LampaPlayerPreferences(context) }
    // Read once when this enters composition; later changes go through both the preferences and
    // this state.
    var choice by remember { mutableStateOf(preferences.read()) }
    var dialog by remember { mutableStateOf(false) }
    // Keyed on the dialog flag, so the installed players are queried again whenever the dialog
    // opens or closes; no request is passed, so discovery uses the fallback URI.
    val players = remember(dialog) { lampaExternalPlayers(context) }

    Text("Просмотр в Lampa", color = tvMuted)
    Text(lampaChoiceLabel(choice, players), color = Color.White)
    TvActionButton("Изменить плеер", modifier = Modifier.fillMaxWidth()) { dialog = true }
    TvActionButton(
        "Спрашивать каждый раз",
        selected = choice == null,
        modifier = Modifier.fillMaxWidth(),
    ) {
        preferences.save(null)
        choice = null
    }

    if (dialog) {
        // Every selection here is saved at once, and the dialog's remember flag is ignored.
        LampaPlayerDialog(
            players = players,
            rememberOption = false,
            onChoose = { selected, _ ->
                preferences.save(selected)
                choice = selected
                dialog = false
            },
            onDismiss = { dialog = false },
        )
    }
}
