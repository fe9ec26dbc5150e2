/*
 * Renders one device-session row: a status icon, the device name, a details line and the
 * last-activity time. Sessions that are not the current one also get a sign-out button. The button
 * launches a coroutine on the caller's scope that calls Api.revokeSession. It reports back only
 * through the three MutableState holders the caller passes in: busyId, list and error.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.DeviceSession
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.successGreen
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns busyId, list and error and may share them across every row, so one row's revoke
 * can remove the row from the shared list or set the shared error message.
 */
@Composable
internal fun SessionRow(
    s: DeviceSession,
    scope: CoroutineScope,
    token: String,
    busyId: MutableState<Int?>,
    list: MutableState<List<DeviceSession>>,
    error: MutableState<String?>
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Device icon — highlighted for the current session
        Box(
            Modifier.size(40.dp).clip(CircleShape)
                .background(
                    if (s.current) successGreen.copy(alpha = 0.15f)
                    else Color.White.copy(alpha = 0.06f)
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                AppIcons.shield, null, modifier = Modifier.size(19.dp),
                tint = if (s.current) successGreen else textMuted
            )
        }
        Spacer(Modifier.width(12.dp))

        // Weight 1f gives this column all width left after the icon and spacer, which keeps the
        // sign-out button pinned to the row's end.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When deviceName is null, the platform label stands in as the title.
                Text(
                    s.deviceName ?: platformLabel(s.platform), color = textPrimary,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
                if (s.current) {
                    Spacer(Modifier.width(8.dp))
                    Text("همین دستگاه", color = successGreen, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(5.dp))
            // The platform part is always present, while the version and IP parts are added only
            // when non-null. With neither set, the line is just the platform label with no
            // separator.
            Text(
                buildList {
                    add(platformLabel(s.platform))
                    s.appVersion?.let { add("نسخهٔ ${fa(it)}") }
                    s.ip?.let { add(fa(it)) }
                }.joinToString(" · "),
                color = textMuted, fontSize = 11.sp
            )
            (s.lastSeenAtText ?: s.createdAtText)?.let { ts ->
                Spacer(Modifier.height(4.dp))
                // The timestamp prefers lastSeenAtText and falls back to createdAtText. When both
                // are null, this text and its spacer are left out entirely.
                Text("آخرین فعالیت: ${fa(ts)}", color = textMuted, fontSize = 10.sp)
            }
        }

        // The current session gets no sign-out button, so it cannot be revoked from its own row.
        if (!s.current) {
            Spacer(Modifier.width(8.dp))
            // busyId holds a single id, so only the row whose id matches it renders a disabled
            // button.
            val busy = busyId.value == s.id
            MiniButton("خروج", primary = true, enabled = !busy) {
                scope.launch {
                    // Set before the suspending call so the button is disabled for as long as the
                    // request is in flight.
                    busyId.value = s.id
                    // On success the row is dropped from the local list by id, without refetching;
                    // on failure the server's message goes to error.
                    val r = Api.revokeSession(token, s.id)
                    if (r.ok) list.value = list.value.filterNot { x -> x.id == s.id } else error.value = r.error
                    // Cleared on both paths, so the button re-enables whether the revoke succeeded or not.
                    busyId.value = null
                }
            }
        }
    }
}
