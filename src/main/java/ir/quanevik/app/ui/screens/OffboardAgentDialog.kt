/*
 * Shows a modal dialog that removes an agent from an agency and hands their work to another user.
 * When it first appears for an agent id, it makes a dry-run call to Api.offboardAgent to fetch
 * counts of listings, leads and conversations. While listings is still null, a spinner shows and
 * the confirm button stays disabled. The user then picks a reason from REASONS and a recipient,
 * either the manager (null) or one of peers. Confirming repeats the same call with the dry-run
 * flag off, and success calls onDone while failure shows the error and keeps the dialog open.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import ir.quanevik.app.data.AgencyAgent
import ir.quanevik.app.data.Api
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.Navy800
import ir.quanevik.app.ui.theme.Navy900
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.WarningAmber

import kotlinx.coroutines.launch

// The user picks a reason and a recipient; a dry run first shows how many
// listings, leads and chats will be handed off before they commit.
private val REASONS = listOf(
    "resign" to "استعفا داد",
    "dismiss" to "اخراج شد",
    "transfer" to "انتقال به شعبهٔ دیگر",
)

/**
 * The token goes into both API calls. onClose runs on dismiss or cancel, and onDone runs only
 * after a successful commit.
 */
@Composable
fun OffboardAgentDialog(
    token: String,
    agent: AgencyAgent,
    peers: List<AgencyAgent>,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    // This scope belongs to the dialog's composition, so the commit coroutine launched below is
    // cancelled if the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // A null value here also means the preview is still loading. Leads and chats need no such
    // marker because the UI checks only listings.
    var listings by remember { mutableStateOf<Int?>(null) }
    var leads by remember { mutableStateOf(0) }
    var chats by remember { mutableStateOf(0) }
    // This holds only the key of a REASONS pair, starting at its first entry, and that key is what
    // the commit sends.
    var reason by remember { mutableStateOf("resign") }
    var toUserId by remember { mutableStateOf<Int?>(null) } // null = the agency manager
    // While true, this disables both buttons and swaps the confirm label.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on agent.id, so the preview reruns if the dialog is given a different agent. The dry
    // run always sends "resign" and no recipient, so the counts do not depend on the user's later
    // choices.
    LaunchedEffect(agent.id) {
        val dry = Api.offboardAgent(token, agent.id, null, "resign", null, true)
        if (dry.ok) {
            // The elvis fallback to 0 covers a null body.
            listings = dry.body?.optInt("listings") ?: 0
            leads = dry.body?.optInt("leads") ?: 0
            chats = dry.body?.optInt("conversations") ?: 0
        } else {
            // Setting listings to 0 ends the spinner and enables the confirm button even though
            // the preview failed. The zeros are shown next to the error message, which falls back
            // to fixed text when the API gives none.
            error = dry.error ?: "پیش‌نمایش گرفته نشد."
            listings = 0
        }
    }

    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(Navy900)
                .padding(20.dp),
        ) {
            Text(
                "خروج «${agent.name ?: "این مشاور"}» از آژانس",
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(14.dp))
            // This is true only until the dry run has returned.
            if (listings == null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Cyan400)
                    Spacer(Modifier.size(10.dp))
                    Text("در حال شمارش کارهای این مشاور…", color = TextMuted, fontSize = 12.sp)
                }
            } else {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Navy800)
                        .padding(14.dp),
                ) {
                    // The non-null assertion matches the branch condition, because this branch
                    // runs only when listings is not null.
                    Text(
                        "با این کار ${fa(listings!!)} آگهی، ${fa(leads)} استعلام و ${fa(chats)} گفتگو به مشاور دیگری منتقل می‌شود. بدون این انتقال، همه‌شان بی‌صاحب می‌مانند.",
                        color = TextMuted, fontSize = 12.sp, lineHeight = 22.sp,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("علت", color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each pair destructures into the API key and its label. Tapping a chip stores the
                // key, and the selected chip gets a tinted background and bold text.
                REASONS.forEach { (v, lbl) ->
                    val on = reason == v
                    Text(
                        lbl,
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { reason = v }
                            .background(if (on) Cyan400.copy(alpha = 0.12f) else Navy800)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (on) Cyan400 else TextMuted,
                        fontSize = 11.sp,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("فایل‌ها به چه کسی برسد؟", color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Picking the manager sets toUserId to null. The background is the same for every
                // row, so selection shows only through the text color.
                Text(
                    "خودم (مدیر آژانس)",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { toUserId = null }
                        .background(Navy800)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    color = if (toUserId == null) Cyan400 else TextMuted,
                    fontSize = 12.sp,
                )
                // Each peer row sets its own id as the recipient. If two peers shared an id, both
                // rows would be highlighted at once.
                peers.forEach { p ->
                    Text(
                        p.name ?: "بدون نام",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { toUserId = p.id }
                            .background(Navy800)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        color = if (toUserId == p.id) Cyan400 else TextMuted,
                        fontSize = 12.sp,
                    )
                }
            }

            // This shows the preview error or the commit error. Starting a new commit clears it.
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = DangerRose, fontSize = 11.sp, lineHeight = 20.sp)
            }

            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Disabled while busy, so this button cannot close the dialog during a commit.
                Text(
                    "انصراف",
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(enabled = !busy) { onClose() }
                        .background(Navy800)
                        .padding(vertical = 12.dp),
                    color = TextMuted,
                    fontSize = 13.sp,
                )
                // Enabled only when no commit is running and the preview has finished, with either
                // counts or zeros after a failure.
                Text(
                    if (busy) "در حال انتقال…" else "انتقال و خروج",
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(enabled = !busy && listings != null) {
                            // Busy is set before launching, so a second tap cannot start a
                            // parallel request.
                            busy = true
                            error = null
                            scope.launch {
                                // Same endpoint as the preview, but with the chosen recipient and
                                // reason and the dry-run flag set to false.
                                val res = Api.offboardAgent(token, agent.id, toUserId, reason, null, false)
                                // Busy is reset before branching, so on failure both buttons
                                // become usable again. On success, closing the dialog is left to
                                // onDone.
                                busy = false
                                if (res.ok) onDone() else error = res.error
                            }
                        }
                        .background(DangerRose.copy(alpha = 0.12f))
                        .padding(vertical = 12.dp),
                    color = if (busy) TextMuted else DangerRose,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(4.dp))
            // This warning-colored note is always shown, whatever state the dialog is in.
            Text(
                "این کار ثبت می‌شود و بعداً قابل پیگیری است.",
                color = WarningAmber,
                fontSize = 10.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
