package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optStr
import ir.quanevik.app.data.str
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.FormToggle
import ir.quanevik.app.ui.components.GhostButton
import ir.quanevik.app.ui.components.PrimaryButton
import ir.quanevik.app.ui.components.digitsOnly
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.Navy700
import ir.quanevik.app.ui.theme.Navy900
import ir.quanevik.app.ui.theme.SuccessGreen
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.WarningAmber

import kotlinx.coroutines.launch

/**
 * Invites a colleague (by mobile number) to share a listing with a commission split, and lists
 * or removes the listing's current collaborators.
 */
@Composable
fun ShareListingDialog(
    token: String,
    listingId: Int,
    listingTitle: String,
    onDismiss: () -> Unit,
) {
    // Coroutines for inviting and removing run in this composition-bound scope, so they are
    // cancelled if the dialog leaves composition.
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var sharePercent by remember { mutableIntStateOf(50) }
    var canEdit by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // The Boolean picks the message colour (true for green, false for rose) and the String is the
    // text shown under the button; null hides the message row.
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var collaborators by remember { mutableStateOf<List<CollabRow>>(emptyList()) }
    // This is a reload counter with no other meaning: each increment restarts the LaunchedEffect
    // below, which fetches the collaborator list again.
    var refreshKey by remember { mutableIntStateOf(0) }

    // This effect runs on first composition and again whenever refreshKey changes; if the response
    // is not ok, collaborators keeps its previous value.
    LaunchedEffect(refreshKey) {
        Api.collaborators(token, listingId).takeIf { it.ok }?.let {
            val arr = it.body?.optJSONArray("items")
            // A missing "items" array gives a null arr and a length of 0, so the list becomes
            // empty; entries that are not JSON objects are dropped by mapNotNull.
            collaborators = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                val c = arr?.optJSONObject(i) ?: return@mapNotNull null
                // Fields the server leaves out fall back to defaults: 0 for both ids, a
                // placeholder name, a 50 percent share and "pending" status.
                CollabRow(c.optInt("id"), c.optInt("userId"), c.optStr("name") ?: "کاربر",
                    c.optInt("sharePercent", 50), c.str("status", "pending"))
            }
        }
    }

    // This guard repeats the button's enabled condition, so a second tap during a send, or a tap
    // with a blank phone, does nothing.
    fun invite() {
        if (busy || phone.isBlank()) return
        // Clearing result first keeps a message from an earlier attempt from showing while this
        // request is in flight.
        busy = true; result = null
        scope.launch {
            // The phone is already filtered to digits by the text field, so trim only strips
            // whitespace before sending.
            val r = Api.inviteCollaborator(token, listingId, phone.trim(), sharePercent, canEdit)
            // busy is reset before the branch, so the button and the remove icons come back on
            // after both success and failure.
            busy = false
            // On failure, the server's error text is shown if present, otherwise a generic
            // fallback message.
            if (r.ok) {
                result = true to "دعوت فرستاده شد. تا نپذیرد، نامش پای فایل نمی‌رود."
                // On success the field is emptied and the list is reloaded, so the new invitee
                // appears with whatever status the server reports.
                phone = ""; refreshKey++
            } else result = false to (r.error ?: "دعوت انجام نشد.")
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(24.dp)).background(Navy900).padding(20.dp)) {
            Text("شریک‌شدن در فایل", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(listingTitle, color = TextMuted, fontSize = 11.sp, maxLines = 2)
            Spacer(Modifier.height(16.dp))
            // Each keystroke passes through digitsOnly before it is stored, so phone never holds
            // non-digit characters.
            FormTextField(
                "شمارهٔ موبایل همکار", phone, { phone = digitsOnly(it) },
                "09xxxxxxxxx", ltr = true, keyboardType = KeyboardType.Phone,
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("سهم کمیسیون همکار", color = TextMuted, fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                Text("${fa(sharePercent)}٪", color = Cyan400, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // The slider reports floats, and toInt truncates them, so 49.7 becomes 49; coerceIn
            // keeps the split within 1 to 99, which means neither side ever gets 0 or 100 percent.
            Slider(
                value = sharePercent.toFloat(), onValueChange = { sharePercent = it.toInt().coerceIn(1, 99) },
                valueRange = 1f..99f, colors = SliderDefaults.colors(thumbColor = Cyan400, activeTrackColor = Cyan400, inactiveTrackColor = Navy700),
            )
            FormToggle(
                "اجازهٔ ویرایش آگهی",
                canEdit,
                onCheckedChange = { canEdit = it },
            )
            Spacer(Modifier.height(14.dp))
            // The button is disabled under the same condition that invite() checks, and its label
            // changes while a request is running.
            PrimaryButton(
                if (busy) "در حال ارسال…" else "فرستادن دعوت", false, !busy && phone.isNotBlank(),
                Modifier.fillMaxWidth(),
            ) { invite() }
            result?.let { (ok, msg) ->
                Spacer(Modifier.height(10.dp))
                Text(msg, color = if (ok) SuccessGreen else DangerRose, fontSize = 11.sp, lineHeight = 19.sp)
            }
            // The whole collaborators section is hidden while the list is empty, including when
            // the first load fails.
            if (collaborators.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text("همکاران این فایل", color = TextMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                collaborators.forEach { c ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Navy700.copy(alpha = 0.4f)).padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(c.name, color = TextPrimary, fontSize = 12.sp)
                            // Any status other than "accepted" or "pending" gets the rejected
                            // label; the colour choice below uses the same three-way split.
                            val st = when (c.status) { "accepted" -> "پذیرفته‌شده"; "pending" -> "در انتظار پاسخ"; else -> "رد شده" }
                            Text(
                                "سهم ${fa(c.sharePercent)}٪ · $st", fontSize = 10.sp,
                                color = when (c.status) { "accepted" -> SuccessGreen; "pending" -> WarningAmber; else -> TextMuted },
                            )
                        }
                        // Remove taps are disabled while busy is set, and that flag is shared with
                        // invite, so only one request runs at a time from this dialog.
                        Box(
                            Modifier.clip(RoundedCornerShape(8.dp)).clickable(!busy) {
                                busy = true
                                // Removal is keyed by the collaborator's userId rather than the
                                // row id; its result is not checked, and the list is reloaded once
                                // the call returns.
                                scope.launch { Api.removeCollaborator(token, listingId, c.userId); busy = false; refreshKey++ }
                            }.padding(6.dp),
                            contentAlignment = Alignment.TopStart,
                        ) { Icon(AppIcons.trash, contentDescription = null, modifier = Modifier.size(15.dp), tint = DangerRose) }
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "این همکاری فقط برای شما، همکارتان و مدیر آژانس دیده می‌شود و در صفحهٔ عمومی آگهی نمایش داده نمی‌شود.",
                color = TextMuted, fontSize = 10.sp, lineHeight = 18.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Closing only calls onDismiss; any request already launched keeps running until the
            // scope is cancelled.
            GhostButton("بستن", Modifier.fillMaxWidth(), onClick = onDismiss)
        }
    }
}
