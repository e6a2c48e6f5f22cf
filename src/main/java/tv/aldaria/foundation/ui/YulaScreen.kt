/*
 * Lays out a full-screen, scrollable column with a back button above the settings content; both
 * the system back gesture and the button call onBack.
 */
package tv.aldaria.foundation.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun A4YulaScreen(onBack: () -> Unit, allowHost: Boolean) {
    BackHandler(onBack = onBack)
    // Modifier order matters: nightBackdrop comes before verticalScroll, so it acts on the fixed
    // viewport rather than on scrolled content, while padding after the scroll insets the content
    // inside it.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        modifier =
        Modifier
            .fillMaxSize()
            .nightBackdrop()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        GraphiteActionButton("Назад", TvSymbol.BACK, onClick = onBack)
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF302043)
        ) {
        }
        // The same onBack is handed to the settings content, so it can close this screen as well.
        YulaSettingsContent(allowHost, onBack)
    }
}
