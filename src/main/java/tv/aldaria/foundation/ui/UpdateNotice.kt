/*
 * Shows a tile while AppUpdateMonitor reports a release, and clicking it opens the updates screen
 * in a full-size dialog.
 */
package tv.aldaria.foundation.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun UpdateNotice(compact: Boolean = false) {
  // collectAsState recomposes this composable whenever release changes, and a null value hides the
  // tile.
  val release by AppUpdateMonitor.release.collectAsState()
  // remember keeps the flag across recompositions, so the dialog stays open until it is dismissed.
  var showDialog by remember { mutableStateOf(false) }
  release?.let {
    // Compact mode shrinks the padding and shows only the emoji at a larger size, while the
    // semantics label still gives screen readers the full message.
    TvTile(Modifier.semantics { contentDescription = "Есть новая версия" }, onClick = { showDialog = true }, contentPadding = if (compact) 6.dp else 9.dp, accent = Color(0xFFAA4920), bordered = true, cornerRadius = 12.dp) {
      Text(
        if (compact) "🔥" else "🔥 Есть новая версия",
        color = Color(0xFFFFC675),
        fontSize = if (compact) 19.sp else 13.sp
      )
    }
  }
  // usePlatformDefaultWidth = false lets the content span the whole screen. Both back dismissal
  // and the updates screen's callback close the dialog.
  if (showDialog) Dialog(onDismissRequest = { showDialog = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { UpdatesScreen { showDialog = false } }
  }
}
