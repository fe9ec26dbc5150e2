/*
 * Draws a screen's bold title row, with an optional circular back button before the title.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.textPrimary

/** Title bar of a screen; the back arrow shows only when [onBack] is given. */
@Composable
fun ScreenHeader(title: String, onBack: (() -> Unit)? = null) {
    // statusBarsPadding keeps the row clear of the system status bar when content is drawn edge to
    // edge.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no onBack there is neither icon nor spacer, so the title starts at the row's own
        // padding.
        if (onBack != null) {
            // Clipping to a circle before clickable makes the ripple round, and the padding after
            // clickable enlarges the tap target around the icon.
            Icon(
                Icons.AutoMirrored.Rounded.ArrowBack, "بازگشت", tint = textPrimary,
                modifier = Modifier.clip(CircleShape).clickable(onClick = onBack).padding(8.dp),
            )
            Spacer(Modifier.width(4.dp))
        }
        Text(title, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp))
    }
}
