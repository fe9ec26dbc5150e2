/*
 * Shared Compose pieces for the support screens: a tinted label, a centred spinner, a message box
 * with an optional retry, a full screen that holds only a message, a compact text button, and the
 * parsing and formatting of server time stamps. SimpleMessage is built from ScreenHeader and
 * SupportErrorBox, and supportStamp is built on supportMillisOf.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.components.jalaliFull
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Small pieces the support desk screens share.

/** A small coloured label. */
@Composable
internal fun SupportTag(text: String, tint: Color) {
    // Clip comes before background so the 14% tint fill gets the rounded corners, and the last
    // padding insets the text inside that fill.
    Text(
        text, color = tint, fontSize = 10.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(tint.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

@Composable
internal fun SupportLoading() {
    // Fills the width with 40dp padding so the spinner sits centred where a list would otherwise
    // start.
    Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) { CircularProgressIndicator(Modifier.size(28.dp), color = cyan400) }
}

/** A message in place of a list; with [onRetry], a tap tries again. */
@Composable
internal fun SupportErrorBox(text: String, onRetry: (() -> Unit)? = null) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        // With no onRetry, no retry text is shown; clickable comes before padding, so the 12dp
        // padding is part of the tap area.
        onRetry?.let { Text("تلاش دوباره", color = cyan400, fontSize = 13.sp, modifier = Modifier.clickable(onClick = it).padding(12.dp)) }
    }
}

/** A whole screen that only says [message] under its header. */
@Composable
internal fun SimpleMessage(title: String, message: String, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(title, onBack)
        // No onRetry is passed, so this message never offers a retry.
        SupportErrorBox(message)
    }
}

@Composable
internal fun SupportMiniButton(label: String, loading: Boolean = false, primary: Boolean = false, danger: Boolean = false, onClick: () -> Unit) {
    // Danger wins over primary, so danger = true with primary = true still gives dangerRose.
    val tint = if (danger) dangerRose else if (primary) cyan400 else textSecondary
    // While loading, only the text dims to textMuted; the fill keeps the tint and taps are turned
    // off.
    Text(
        label, color = if (loading) textMuted else tint, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.13f))
            .clickable(enabled = !loading, onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** Epoch milliseconds of a server ISO time, null when it does not read. */
internal fun supportMillisOf(iso: String?): Long? {
    if (iso.isNullOrBlank()) return null
    // The pattern carries no zone, so the parser is set to UTC and every stamp is read as UTC
    // time.
    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    // Only the first 19 characters, date through seconds, are parsed, so fractional seconds and
    // any trailing Z or offset are dropped; an offset other than UTC is ignored. A parse error
    // becomes null.
    return runCatching { f.parse(iso.take(19))?.time }.getOrNull()
}

/** A server time as the Persian date and clock; empty when it does not read. */
internal fun supportStamp(iso: String?): String {
    val ms = supportMillisOf(iso) ?: return ""
    // This clock formatter keeps the device's default time zone, so the time is shown in local
    // time even though it was parsed as UTC.
    return jalaliFull(ms) + " " + SimpleDateFormat("HH:mm", Locale.US).format(Date(ms)).fa()
}
