/*
 * Provides text entry suited to a TV remote. A tile shows the current text and opens a full-screen
 * dialog with an on-screen keyboard, voice dictation and an optional live preview pane. No text is
 * stored here: every key, dictation result or paste builds a new string and passes it to the
 * caller's onValueChange, and the caller's updated value flows back down into the tile, dialog and
 * keys. Dictation first tries the system speech activity; if launching it throws, it falls back to
 * an in-app SpeechRecognizer after checking or requesting the microphone permission.
 */
package tv.aldaria.foundation.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Shows value, or a muted placeholder when it is blank, in a clickable tile. A click opens
 * A4KeyboardDialog, which stays open until its onDismiss resets showDialog.
 */
@Composable
public fun A4TextInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    textStyle: TextStyle = TextStyle.Default,
    preview: (@Composable () -> Unit)? = null,
) {
    var showDialog by remember { mutableStateOf(false) }

    TvTile(
        modifier = modifier,
        onClick = { showDialog = true },
        contentPadding = 8.dp,
        compact = true,
        spacing = 8.dp,
    ) {
        // Only the label gets this fixed grey; the value text below sets its own colour
        // explicitly.
        CompositionLocalProvider(LocalContentColor provides Color(0xFFBEC8D4)) {
            label?.invoke()
        }
        // isBlank treats whitespace-only text as empty, so a value of three spaces still shows the
        // placeholder in muted colour.
        Text(
            text = if (value.isBlank()) "Нажмите OK для ввода" else value,
            color = if (value.isBlank()) tvMuted else Color.White,
            style = textStyle,
            maxLines = if (singleLine) 1 else 3,
            overflow = TextOverflow.Ellipsis,
        )
    }

    if (showDialog) {
        A4KeyboardDialog(
            value = value,
            onValueChange = onValueChange,
            onDismiss = { showDialog = false },
            preview = preview,
        )
    }
}

/**
 * Full-screen editor for value. Keys, remote buttons and both dictation paths all report through
 * onValueChange. The dialog closes only through onDismiss, from the header close, the done key or
 * a platform dismiss request.
 */
@Composable
public fun A4KeyboardDialog(
    value: String,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    preview: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    // Hands the same onValueChange to YulaInputReceiver on every composition of the dialog.
    YulaInputReceiver(onValueChange)
    // An empty string hides the error line, because the message is shown only when it is not
    // blank.
    val voiceError = remember { mutableStateOf("") }
    // The listener below is attached once per recognizer, so it reads the latest callback through
    // this state instead of keeping the first onValueChange it saw.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    // The recognizer is created once while the dialog is composed. It is null when the device
    // reports no recognition service, and directVoice then shows a message instead of listening.
    val speechRecognizer = remember {
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            SpeechRecognizer.createSpeechRecognizer(context)
        } else {
            null
        }
    }
    // Keyed on the recognizer, so leaving the dialog destroys it and a later dialog creates a
    // fresh one.
    DisposableEffect(speechRecognizer) {
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                // Clears any earlier message once the recognizer is ready to hear speech.
                voiceError.value = ""
            }

            override fun onBeginningOfSpeech() {}

            override fun onRmsChanged(rmsdB: Float) {}

            override fun onBufferReceived(buffer: ByteArray?) {}

            override fun onEndOfSpeech() {}

            override fun onError(error: Int) {}

            // Only the first hypothesis is used, and it replaces the whole text rather than being
            // appended.
            override fun onResults(results: Bundle?) {
                results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.let { currentOnValueChange(it) }
            }

            override fun onPartialResults(partialResults: Bundle?) {}

            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        onDispose { speechRecognizer?.destroy() }
    }
    // A grant goes straight on to in-app listening, so the user does not have to press the voice
    // key again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted ->
        if (isGranted) {
            directVoice(speechRecognizer, voiceError)
        } else {
            voiceError.value = "Доступ к микрофону не разрешён."
        }
    }
    // Only RESULT_OK with at least one result changes the text; a cancelled or empty result leaves
    // value untouched.
    val speechLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val spokenText = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            if (spokenText != null) {
                onValueChange(spokenText)
            }
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The narrow 66% width is used only with no preview on screens of 650dp or more. For
        // example, a 960dp screen gives about 634dp, while any preview keeps 96% so that both
        // panes fit.
        val wideKeyboard = preview == null && LocalConfiguration.current.screenWidthDp >= 650
        Column(
            modifier = Modifier
                .fillMaxWidth(if (wideKeyboard) 0.66f else 0.96f)
                .fillMaxHeight(0.90f)
                .background(tvBackground)
                .padding(14.dp)
                // Remote keys: backspace edits the text, media/voice keys start dictation.
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.Backspace -> {
                            // dropLast on an empty string returns an empty string, so backspace at
                            // the start does nothing. Returning true keeps the focused key from
                            // also receiving the event.
                            onValueChange(value.dropLast(1))
                            true
                        }
                        Key.MediaPlayPause, Key.VoiceAssist -> {
                            speak(speechLauncher, context, permissionLauncher, voiceError, speechRecognizer)
                            true
                        }
                        else -> false
                    }
                },
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ScreenHeader(title = "Ввод", onClose = onDismiss)
            Text(
                text = if (value.isBlank()) "Введите текст" else value,
                color = Color.White,
                fontSize = 19.sp,
                maxLines = 3,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF20242D))
                    .padding(10.dp),
            )
            if (voiceError.value.isNotBlank()) {
                Text(
                    text = voiceError.value,
                    color = focusYellow,
                    fontSize = 13.sp,
                )
            }
            // Measures only the space left after the header, text box and error line, so the
            // layout decision below uses the real pane width.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Stacking happens only when a preview exists and the pane is under 650dp. For
                // example, a 600dp pane gives keys above and preview below at half height each;
                // without a preview the keys take the whole pane.
                val useVerticalLayout = preview != null && maxWidth < 650.dp
                if (useVerticalLayout) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        A4KeyboardKeys(
                            value = value,
                            onValueChange = onValueChange,
                            onVoice = {
                                speak(speechLauncher, context, permissionLauncher, voiceError, speechRecognizer)
                            },
                            onDone = onDismiss,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                        Column(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(text = "Результаты при вводе", color = tvMuted, fontSize = 14.sp)
                            // preview cannot be null here, because useVerticalLayout requires it.
                            preview.invoke()
                        }
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        A4KeyboardKeys(
                            value = value,
                            onValueChange = onValueChange,
                            onVoice = {
                                speak(speechLauncher, context, permissionLauncher, voiceError, speechRecognizer)
                            },
                            onDone = onDismiss,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                        if (preview != null) {
                            Column(
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text(text = "Результаты при вводе", color = tvMuted, fontSize = 14.sp)
                                preview.invoke()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Starts the in-app recognizer with Russian free-form recognition. Results arrive later through
 * the listener's onResults, not through a return value. A missing recognizer or a throw from
 * startListening leaves a message in error instead.
 */
private fun directVoice(
    recognizer: SpeechRecognizer?,
    error: MutableState<String>,
) {
    if (recognizer == null) {
        error.value = "На устройстве нет сервиса распознавания речи."
        return
    }
    try {
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU"),
        )
    } catch (_: Throwable) {
        error.value = "Не удалось включить микрофон."
    }
}

// Prefers the system speech activity; falls back to the in-app recognizer when it is unavailable.
private fun speak(
    speechLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    context: android.content.Context,
    permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    voiceError: MutableState<String>,
    speechRecognizer: SpeechRecognizer?,
) {
    // The error is cleared before launching, so a stale message vanishes. Any Exception from
    // launch, such as no activity handling the intent, triggers the fallback. The permission is
    // checked first because the in-app recognizer records from the microphone itself.
    try {
        voiceError.value = ""
        speechLauncher.launch(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Говорите"),
        )
    } catch (_: Exception) {
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            directVoice(speechRecognizer, voiceError)
        } else {
            permissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
        }
    }
}

// Accepts the code typed as digits or dictated as Russian digit words.
public fun developerCommand(value: String): Boolean {
    // Both spellings of zero map to 0; tokens that are not in the map pass through unchanged.
    val digits = mapOf(
        "ноль" to "0",
        "нуль" to "0",
        "один" to "1",
        "два" to "2",
        "три" to "3",
        "четыре" to "4",
        "пять" to "5",
        "шесть" to "6",
        "семь" to "7",
        "восемь" to "8",
        "девять" to "9",
    )
    // Trims, lowercases and splits on runs of whitespace, swaps each known word for its digit,
    // then joins without separators. For example, " Ноль Три 0 8 " becomes ноль, три, 0, 8 and
    // then "0308", so digits and words may be mixed. Blank input joins to an empty string.
    val normalized = value
        .trim()
        .lowercase()
        .split("\\s+".toRegex())
        .joinToString("") { digits[it] ?: it }
    // Only an exact match of the whole joined string returns true, so any extra token makes it
    // fail.
    return normalized == "03082013"
}

/**
 * Renders the on-screen keys. Text always comes from value and goes out through onValueChange. The
 * language, case and symbol toggles are local state and reset whenever the keys leave composition.
 */
@Composable
public fun A4KeyboardKeys(
    value: String,
    onValueChange: (String) -> Unit,
    onVoice: () -> Unit,
    modifier: Modifier = Modifier,
    onDone: () -> Unit = {},
    doneLabel: String = "Готово",
) {
    val context = LocalContext.current
    var latin by remember { mutableStateOf(false) }
    var upper by remember { mutableStateOf(true) }
    var symbols by remember { mutableStateOf(false) }
    // Scrolls so the letter rows stay reachable when the pane is shorter than the keyboard.
    Column(modifier = modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            TvActionButton(if (latin) "EN → РУ" else "РУ → EN", modifier = Modifier.weight(1f), onClick = { latin = !latin })
            TvActionButton(text = "Голос", modifier = Modifier.weight(1f), onClick = onVoice)
            TvActionButton(text = doneLabel, modifier = Modifier.weight(1f), onClick = onDone)
        }
        // The symbols flag overrides the language choice, so the layout toggle matters only while
        // symbols are off. Lowercasing leaves digits and symbols unchanged.
        val letters = when {
            symbols -> ".:/?=&_-@+#%\\!*,;()[]'\""
            latin -> "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            else -> "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ0123456789"
        }.let { if (upper) it else it.lowercase() }
        // Uses 6 columns only on touch screens under 400dp, otherwise 8. For example, the Cyrillic
        // set of 33 letters plus 10 digits is 43 keys, giving 5 full rows of 8 and a row of 3; the
        // Latin set of 36 keys gives 4 rows of 8 and a row of 4.
        val columns = if (touchUi() && LocalConfiguration.current.screenWidthDp < 400) 6 else 8
        letters.chunked(columns).forEach { rowLetters ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                rowLetters.forEach { key ->
                    TvActionButton(key.toString(), Modifier.weight(1f), onClick = {
                        onValueChange((value + key).take(4096))
                    })
                }
                // Spacers pad a short last row, for example 3 keys plus 5 spacers, so its keys
                // keep the same width as those in full rows.
                repeat(columns - rowLetters.length) { Spacer(Modifier.weight(1f)) }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // The space key uses the same 4096-character cap as the letter keys.
            TvActionButton("Пробел", Modifier.weight(1f), onClick = { onValueChange((value + " ").take(4096)) })
            TvActionButton("⌫", Modifier.weight(1f), onClick = { onValueChange(value.dropLast(1)) })
            TvActionButton("Очистить", Modifier.weight(1f), onClick = { onValueChange("") })
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            TvActionButton("Aa", Modifier.weight(1f), onClick = { upper = !upper })
            TvActionButton(if (symbols) "АБВ" else "Символы", Modifier.weight(1f), onClick = { symbols = !symbols })
            // Paste replaces the whole text with the first clip item, coerced to text and cut to
            // 4096 characters. An empty clipboard does nothing.
            TvActionButton("Вставить", Modifier.weight(1f), onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = clipboard.primaryClip?.getItemAt(0)
                clip?.coerceToText(context)?.let { onValueChange(it.toString().take(4096)) }
            })
        }
    }
}
