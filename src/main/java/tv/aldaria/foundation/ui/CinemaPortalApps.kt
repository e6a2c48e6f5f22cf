/*
 * Lets the user pick installed launchable apps and shows a button that opens each chosen one.
 * cinemaPortalApps queries the package manager for launcher activities, and the composable loads
 * that list off the main thread. The chosen package names are kept in shared preferences, so the
 * choice survives restarts. The dialog toggles entries in that set, and the main list shows only
 * apps that are both available and selected.
 */
package tv.aldaria.foundation.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns other apps with a main launcher activity, one entry per package, sorted by title.
 */
fun cinemaPortalApps(context: Context): List<CinemaPortalApp> {
    val pm = context.packageManager
    // Leanback is queried first, so when a package appears under both categories the first match's
    // label is kept.
    val categories = listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)
    return categories
        .flatMap { category ->
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), PackageManager.MATCH_ALL)
        }
        .filter { it.activityInfo.packageName != context.packageName }
        .map { CinemaPortalApp(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
        .distinctBy { it.packageName }
        .sortedBy { it.title.lowercase() }
}

@Composable
fun CinemaPortalApps() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("a4_cinema_portal_apps", Context.MODE_PRIVATE) }
    // The set from getStringSet is copied, because the stored instance must not be modified.
    var selected by remember { mutableStateOf(prefs.getStringSet("packages", emptySet()).orEmpty().toSet()) }
    var available by remember { mutableStateOf<List<CinemaPortalApp>>(emptyList()) }
    var showDialog by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    // Adds the package to the selection if absent, removes it otherwise, and persists the result.
    fun toggle(app: CinemaPortalApp) {
        val next = selected.toMutableSet()
        // add returns false when the name is already present, so a second toggle removes it.
        if (!next.add(app.packageName)) {
            next.remove(app.packageName)
        }
        // A fresh set is assigned so Compose sees a new value and recomposes.
        selected = next.toSet()
        prefs.edit().putStringSet("packages", selected).apply()
    }

    // Keyed on showDialog, this runs on first composition and again whenever the dialog opens or
    // closes, so newly installed or removed apps show up.
    LaunchedEffect(showDialog) {
        available = withContext(Dispatchers.IO) { cinemaPortalApps(context) }
    }
    Text(
        "Мои приложения для кино",
        color = Color.White,
    )
    // A package that is saved but no longer installed is not shown. Until the first load finishes,
    // nothing is shown.
    available
        .filter { it.packageName in selected }
        .forEach { app ->
            TvActionButton(
                text = "Открыть · ${app.title}",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val intent = context.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)
                        ?: context.packageManager.getLaunchIntentForPackage(app.packageName)
                    if (intent == null) {
                        message = "Приложение удалено или не поддерживает запуск. Обновите список."
                    } else runCatching {
                        // startActivity can throw if the target activity has gone, so the failure
                        // is turned into a message.
                        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.onFailure { message = "Не удалось открыть ${app.title}. Проверьте установку приложения." }
                },
            )
        }
    TvActionButton(
        text = "Добавить или убрать приложение",
        modifier = Modifier.fillMaxWidth(),
        onClick = { showDialog = true },
    )
    Text(
        "Добавьте установленные кинотеатры, аниме-приложения или Media Station X. Они запускаются отдельно; прогресс просмотра хранится в выбранном приложении.",
        color = tvMuted,
    )
    // An empty message hides this line, and a message stays until it is replaced.
    if (message.isNotBlank()) {
        Text(message, color = tvMuted)
    }
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Приложения для кино") },
            text = {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (available.isEmpty()) item {
                        Text("Подходящие приложения не найдены.", color = tvMuted)
                    }
                    // Keying by package name matches the distinctBy uniqueness.
                    items(available, key = { it.packageName }) { app ->
                        val isSelected = app.packageName in selected
                        TvActionButton(
                            text = if (isSelected) "✓ ${app.title}" else "+ ${app.title}",
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { toggle(app) },
                            selected = isSelected,
                        )
                    }
                }
            },
            confirmButton = {
                TvActionButton(text = "Готово", onClick = { showDialog = false })
            },
        )
    }
}
