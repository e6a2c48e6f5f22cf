package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * Asks for a PIN of 4 to 8 digits. It checks the code with [verify], else with the library's PIN.
 * With [confirmPin], or with [createIfMissing] while the library has no PIN, it asks for a new code
 * twice instead: a confirmed code goes to [onConfirmed] (confirmPin) or becomes the library's PIN.
 */
@Composable
fun PinDialog(
    manager: ChannelLibrary,
    createIfMissing: Boolean = false,
    title: String = "PIN",
    message: String = "",
    confirmPin: Boolean = false,
    verify: ((String) -> Boolean)? = null,
    onConfirmed: (String) -> Unit = {},
    onDismiss: () -> Unit,
    onVerified: () -> Unit,
) {
    val creating = remember { confirmPin || (createIfMissing && !manager.hasPin()) }
    var pin by remember { mutableStateOf("") }
    var first by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf("") }
    val submit = {
        val entered = pin
        pin = ""
        when {
            entered.length !in 4..8 || !entered.all(Char::isDigit) -> error = "Нужно от 4 до 8 цифр"
            creating && first == null -> { first = entered; error = "" }
            creating && first != entered -> { first = null; error = "Коды не совпадают, введите заново" }
            creating -> {
                if (confirmPin) onConfirmed(entered) else manager.setPin(entered)
                onVerified()
            }
            (verify ?: manager::verify)(entered) -> onVerified()
            else -> error = "Неверный PIN"
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TvActionButton("OK", onClick = submit) },
        dismissButton = { TvActionButton("Отмена", onClick = onDismiss) },
        title = { Text(title) },
        text = {
            Column {
                if (message.isNotBlank()) Text(message)
                if (creating) Text(if (first == null) "Введите новый код" else "Повторите код", color = tvMuted)
                OutlinedTextField(
                    value = pin,
                    onValueChange = { value -> pin = value.filter(Char::isDigit).take(8) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    label = { Text("PIN") },
                )
                if (error.isNotBlank()) Text(error, color = actionRed)
            }
        },
    )
}
