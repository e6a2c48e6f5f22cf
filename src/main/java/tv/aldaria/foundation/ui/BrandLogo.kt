/*
 * Draws the brand wordmark as a single Text built from an annotated string, so both colored spans
 * share one size and weight.
 */
package tv.aldaria.foundation.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

// Логотип в одну строку: название белым, «4» — акцентным цветом.
@Composable
fun BrandLogo(modifier: Modifier = Modifier, size: Int = 20) {
    // size is applied in sp units, so the logo scales with the user's font scale setting; the
    // default gives 20 sp.
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = Color.White)) { append("АРТУРЫ") }
            withStyle(SpanStyle(color = Color(0xFF69B7F2))) { append("4") }
        },
        modifier = modifier,
        fontSize = size.sp,
        fontWeight = FontWeight.ExtraBold,
        maxLines = 1,
    )
}
