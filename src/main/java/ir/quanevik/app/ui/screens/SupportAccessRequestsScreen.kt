/*
 * Shows a signed-in support user the list of access requests, lets them approve or reject the ones
 * they may decide on, and keeps the list fresh by polling. One keyed effect fetches the list
 * through Api.accessRequests every 15 seconds and writes it into state. The action buttons call
 * Api.resolveAccessRequest and, on success, bump reloadKey, which restarts that effect so the list
 * reloads with its spinner. A second effect clears the flash message at the bottom after a short
 * wait. The private helpers below turn each request's JSON into the title, status line and card
 * layout of a row.
 */
package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.digitsOnly
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.DesignColors
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.textSecondary
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Support access requests screen: loads the access requests, polls them,
// and lays out the list, messages and flash text.
@Composable
fun SupportAccessRequestsScreen(token: String?, onBack: () -> Unit, padding: PaddingValues, onOpenTicket: ((Int) -> Unit)? = null) {
    // Without a token nothing is fetched and no state or effects are created. The early return
    // also smart-casts token to String for the rest of the function.
    if (token == null) {
        SimpleMessage("درخواست‌های دسترسی", "برای این بخش باید وارد شوید.", onBack)
        return
    }

    val requests = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val canDecide = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // One flag serves the whole screen: while any approve or reject call is in flight, it is
    // passed as loading to every button on every row.
    val busy = remember { mutableStateOf(false) }
    val flash = remember { mutableStateOf<String?>(null) }
    // Incrementing this is the only way to force a reload, because it restarts the polling effect
    // keyed on it.
    val reloadKey = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // پیام کوتاه بعد از چند ثانیه محو می‌شود.
    LaunchedEffect(flash.value) {
        if (flash.value != null) {
            // The effect is keyed on the text, so a new message restarts the 2.6 s wait. Setting
            // the same text again while it is shown does not restart it.
            delay(2600)
            flash.value = null
        }
    }

    // صفحه در لحظه‌ی باز شدن می‌خواند و تا زنده بودن صفحه،
    // هر ۱۵ ثانیه یک بار دوباره می‌خواند.
    LaunchedEffect(reloadKey.intValue) {
        // Marks the first fetch of this effect run. Each change of reloadKey starts a fresh run
        // with it true again, so a retry or a successful decision shows the spinner once more.
        var isFirst = true
        if (isFirst) {
            loading.value = true
            error.value = null
        }
        // The loop never ends by itself. It stops only when the effect is cancelled, that is when
        // reloadKey changes or the screen leaves composition.
        while (true) {
            val response = Api.accessRequests(token)
            if (isFirst) loading.value = false
            if (response.ok) {
                error.value = null
                // This is true only when the body holds a true canDecide; a missing body or field
                // gives false.
                canDecide.value = response.body?.optBoolean("canDecide") == true
                val array = response.body?.optJSONArray("items")
                // Slots that are not objects become null and are dropped, so an items array of
                // three entries with one number among them yields two rows. A missing items array
                // empties the list.
                requests.value = if (array != null) List(array.length()) { index -> array.optJSONObject(index) }.filterNotNull() else emptyList()
            } else {
                // Only the first fetch of a run reports an error to the UI. A failed later poll is
                // only logged, and the last good list stays on screen.
                if (isFirst) {
                    Log.w("SupportProfile", "درخواست‌های دسترسی خوانده نشد: ${response.code} ${response.error}")
                    error.value = response.error ?: "درخواست‌ها خوانده نشد."
                } else Log.w("SupportProfile", "پولینگ درخواست‌های دسترسی ناموفق: ${response.code} ${response.error}")
            }
            isFirst = false
            delay(15_000)
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ScreenHeader("درخواست‌های دسترسی", onBack)
            // The error text is visible only while the list is empty. If a reload fails while
            // earlier rows are still held, the rows stay and the error is not shown.
            when {
                loading.value -> SupportLoading()
                requests.value.isEmpty() -> SupportErrorBox(error.value ?: "درخواستی ثبت نشده است.") { reloadKey.intValue += 1 }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = padding
                ) {
                    items(requests.value.size) { index ->
                        val item = requests.value[index]
                        // A request without a status counts as pending.
                        val status = item.optString("status", "pending")
                        // Any status other than the three closed ones, including needs2fa and
                        // redirected, counts as still open.
                        val open = status != "approved" && status != "rejected" && status != "expired"
                        // This is true only for needs2fa requests this user may decide, and it
                        // gates both the code field and the manual approve button.
                        val awaitsCode = status == "needs2fa" && accessRequestCanDecide(item, canDecide.value)
                        // The color follows the status: approved, rejected and redirected each
                        // have their own, and every other status uses cyan.
                        AccessRequestRow(
                            icon = when (status) { "approved" -> "✓"; "rejected" -> "×"; else -> "…" },
                            title = accessRequestTitle(item) + itemConversationSuffix(item),
                            subtitle = accessRequestReason(item),
                            color = if (status == "approved") DesignColors.Good else if (status == "rejected") Color(0xFFFFB4BD) else if (status == "redirected") DesignColors.Purple else DesignColors.Cyan,
                            onClick = { optIntOrNull(item, "conversationId")?.let { onOpenTicket?.invoke(it) } }
                        ) {
                            Spacer(Modifier.height(7.dp))
                            // The code the user reads out to the approver, for a request that waits for it.
                            val code = remember(item.optInt("id")) { mutableStateOf("") }
                            if (awaitsCode) {
                                // Each keystroke is reduced to its digits. The state is remembered
                                // per request id, so a row that later shows another request starts
                                // with an empty field.
                                FormTextField(null, code.value, { code.value = it.digitsOnly() }, "کد تأیید کاربر", ltr = true, keyboardType = KeyboardType.Number)
                                Spacer(Modifier.height(7.dp))
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                val ticketId = optIntOrNull(item, "conversationId")
                                // The ticket button appears for any status, open or closed,
                                // whenever the request carries a conversation id.
                                if (ticketId != null) SupportMiniButton("گفتگو", loading = busy.value) { onOpenTicket?.invoke(ticketId) }
                                // Pending requests the user may decide get approve and reject
                                // buttons. The branches below are reached only for other statuses
                                // or when the user may not decide.
                                if (status == "pending" && accessRequestCanDecide(item, canDecide.value)) {
                                    val requestId = item.optInt("id")
                                    SupportMiniButton("تأیید", loading = busy.value, primary = true) {
                                        scope.launch {
                                            busy.value = true
                                            val response = Api.resolveAccessRequest(token, requestId, true)
                                            busy.value = false
                                            // On success the reload key is bumped before the
                                            // message is chosen, so the list reloads and the flash
                                            // confirms the result. On failure the server's error
                                            // text is shown, or a fixed fallback when it is null.
                                            flash.value = if (response.ok) { reloadKey.intValue += 1; "درخواست تأیید شد." } else response.error ?: "تأیید ناموفق بود."
                                        }
                                    }
                                    SupportMiniButton("رد", loading = busy.value, danger = true) {
                                        scope.launch {
                                            busy.value = true
                                            val response = Api.resolveAccessRequest(token, requestId, false)
                                            busy.value = false
                                            flash.value = if (response.ok) { reloadKey.intValue += 1; "درخواست رد شد." } else response.error ?: "رد ناموفق بود."
                                        }
                                    }
                                } else if (open && accessRequestCanDecide(item, canDecide.value)) {
                                    val requestId = item.optInt("id")
                                    // تأیید دستی با کد 2FA که کاربر به تأییدکننده می‌گوید.
                                    if (awaitsCode) {
                                        SupportMiniButton("تأیید دستی", loading = busy.value, primary = true) {
                                            scope.launch {
                                                busy.value = true
                                                // The typed code is passed as it stands, even when
                                                // the field is still empty.
                                                val response = Api.resolveAccessRequest(token, requestId, true, code.value)
                                                busy.value = false
                                                flash.value = if (response.ok) { reloadKey.intValue += 1; "دسترسی تأیید شد." } else response.error ?: "کد 2FA نادرست است."
                                            }
                                        }
                                    }
                                    // Shown for every open, decidable request that is not pending.
                                    // It names the role required, with a generic higher-management
                                    // label when the request has no requiredRoleLabel.
                                    Text("فقط ${item.optString("requiredRoleLabel", "مدیریت بالاتر")}", color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                                else if (open) Text("در انتظار مقام بالاتر", color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // The note is the last lazy item, so it scrolls with the rows and appears only
                    // when the list is not empty.
                    item { AccessGrantNote() }
                }
            }
        }
        // Drawn after the Column inside the Box, the flash sits over the list at the bottom
        // center, lifted 96 dp from the edge.
        flash.value?.let {
            Text(
                it,
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 24.dp, end = 24.dp, bottom = 96.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(navy800.copy(alpha = 0.96f))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = textPrimary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/** Who asks for what about whom. */
private fun accessRequestTitle(item: JSONObject): String {
    // A missing support or user object, or a name that yields null, falls back to a generic label,
    // so the title always has three parts.
    val support = item.optJSONObject("support")?.let { optStr(it, "name") } ?: "پشتیبان"
    val user = item.optJSONObject("user")?.let { optStr(it, "name") } ?: "کاربر"
    // For example, support A, kind label K and user B give the title A · K · B.
    return "$support · ${accessKindLabel(optStr(item, "kind"))} · $user"
}

/**
 * Joins the reason and the status label, skipping whichever is null. With both present it reads
 * reason · label, and with neither it is an empty string.
 */
private fun accessRequestReason(item: JSONObject): String =
    listOfNotNull(optStr(item, "reason"), accessStatusLabel(optStr(item, "status"))).joinToString(" · ")

/** The request's own answer wins over the list's. */
private fun accessRequestCanDecide(item: JSONObject, canDecide: Boolean): Boolean = item.optBoolean("canDecide", canDecide)

/**
 * Gives an empty string when the request has no conversation id, so a title without a ticket ends
 * at the user name.
 */
private fun itemConversationSuffix(item: JSONObject): String =
    optIntOrNull(item, "conversationId")?.let { " · تیکت #${fa(it)}" }.orEmpty()

/** A card row: a symbol, a title, a muted line and what goes under them. */
@Composable
private fun AccessRequestRow(icon: String, title: String, subtitle: String, color: Color, onClick: () -> Unit, content: @Composable () -> Unit) {
    // The order of modifiers matters. The first padding leaves a margin outside the card, and
    // clipping before background and clickable keeps both the fill and the touch ripple inside the
    // rounded shape. The last padding spaces the content inside the card.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(16.dp)).background(navy800)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The symbol gets a fixed 24 dp box so the titles on every row line up.
            Text(icon, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.size(24.dp))
            // The weight gives the text column all the width left after the symbol, so long titles
            // wrap instead of pushing past the card.
            Column(Modifier.weight(1f)) {
                Text(title, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = textSecondary, fontSize = 11.sp)
            }
        }
        // Caller content sits under the header row, across the full card width.
        content()
    }
}

/** What every grant is, under the list. */
@Composable
private fun AccessGrantNote() {
    // Fixed footer text saying that each grant is short-lived and read-only, and that it is
    // recorded in the activity log.
    Text(
        text = "هر دسترسی کوتاه‌عمر و فقط‌خواندنی است و در گزارش فعالیت ثبت می‌شود.",
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        color = TextMuted,
        fontSize = 10.sp,
        lineHeight = 19.sp
    )
}
