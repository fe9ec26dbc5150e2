/*
 * Renders a full-screen, centred column on a dark background with an icon, a fixed heading, the
 * server's message, an optional end time and a retry button. It keeps no state of its own. Every
 * value comes from the caller, and the button only invokes onRetry, so what happens next is up to
 * the caller.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.navy950
import ir.quanevik.app.ui.theme.onBrand
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary

/** Shown instead of the app while the server is in maintenance; retry asks the server again. */
@Composable
fun MaintenanceScreen(message: String, until: String, onRetry: () -> Unit) {
    // The Box fills the whole screen and centres the column both ways, so short content sits in
    // the middle of the display.
    Box(Modifier.fillMaxSize().background(navy950), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(AppIcons.wrench, null, tint = cyan400)
            Text("در حال به‌روزرسانی سامانه", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // ifBlank treats an empty or whitespace-only message as absent and shows the fixed
            // fallback line instead. For example, a message of "  " shows the fallback.
            Text(message.ifBlank { "به‌زودی برمی‌گردیم." }, color = textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
            // until is shown verbatim after a prefix, and only when it has a non-whitespace
            // character. A blank value drops the whole line, so the prefix never appears alone.
            if (until.isNotBlank()) Text("تا $until", color = textMuted, fontSize = 12.sp)
            // The button calls onRetry on every tap and is never disabled here.
            Button(
                onClick = onRetry,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = cyan400, contentColor = onBrand),
            ) {
                Text(text = "تلاش دوباره")
            }
        }
    }
}
