/*
 * Builds two support-admin screens in Jetpack Compose: a list of access requests that a manager
 * approves or rejects, and a screen of ticket charts. The access screen keeps the raw JSON items
 * in state and turns each one into an AccessRequest with accessRequestOf while it renders. Each
 * card is stateless and reports arm, cancel and confirm back to the screen, which holds the single
 * armed choice. A confirmed choice goes through decideRequest, which sets busy, calls the server,
 * writes a flash message and bumps the reload key, so the LaunchedEffect fetches the list again
 * and clears the armed choice. The stats screen fetches once and maps JSON arrays into chart
 * models.
 */
package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.ChartDay
import ir.quanevik.app.ui.components.ChartPalette
import ir.quanevik.app.ui.components.ChartSlice
import ir.quanevik.app.ui.components.MiniDonutChart
import ir.quanevik.app.ui.components.MiniHBar
import ir.quanevik.app.ui.components.MiniLineChart
import ir.quanevik.app.ui.components.TrendBadge
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.components.trendPercent
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Log tag for the warning written when the request list fails to load.
 */
private const val TAG = "SupportAdmin"

/**
 * Any kind other than the two known ones gets the unknown-access label. Because accessRequestOf
 * defaults a missing kind to "chats", this label appears only for kind strings the server sends
 * that are not listed here.
 */
internal fun accessKindLabel(kind: String?) = when (kind) {
    "impersonate" -> "از چشم کاربر ببین"
    "chats" -> "دیدن گفتگوهای کاربر"
    else -> "دسترسی نامشخص"
}

/**
 * Every status outside the three listed, including null and "pending", reads as awaiting a
 * decision. AccessRequestCard treats only the exact string "pending" as undecided, so an
 * unrecognised status shows this label but no action buttons.
 */
internal fun accessStatusLabel(status: String?) = when (status) {
    "approved" -> "تأییدشده"
    "rejected" -> "ردشده"
    "expired" -> "منقضی‌شده"
    else -> "در انتظار تصمیم"
}

/**
 * Uses the same fallback as accessStatusLabel, so an unknown status gets amber, the same colour as
 * pending.
 */
@Composable
private fun accessStatusColor(status: String?): Color = when (status) {
    "approved" -> ir.quanevik.app.ui.theme.SuccessGreen
    "rejected" -> ir.quanevik.app.ui.theme.DangerRose
    "expired" -> ir.quanevik.app.ui.theme.TextMuted
    else -> ir.quanevik.app.ui.theme.WarningAmber
}

/**
 * یک درخواست دسترسی پشتیبان را به مدل UI تبدیل می‌کند.
 */
internal fun accessRequestOf(o: JSONObject): AccessRequest? {
    // Items without an integer id return null, and the screen's mapNotNull drops them from the
    // list.
    val id = optIntOrNull(o, "id") ?: return null
    // Zero and negative ids are dropped too, so every card that is shown has a positive id to use
    // as its list key and for armed matching.
    if (id <= 0) return null
    val support = o.optJSONObject("support")
    val usr = o.optJSONObject("user")
    // مدت درخواستی: هر کلیدی که سرور برگرداند. اگر چیزی نیامد، مهلت را از
    // expiresAt می‌خوانیم. اگر expiresAt هم پارس نشود، مهلت ناشناخته
    // (کوتاه‌عمر) می‌ماند.
    val mins = optIntOrNull(o, "expiresInMinutes")
        ?: optIntOrNull(o, "ttlMinutes")
        ?: optIntOrNull(o, "durationMinutes")
        ?: remainingMinutes(optStr(o, "expiresAt"))
    // Each field tries the nested object first, then a flat key, then a default. For example
    // {"id":7,"supportName":"X"} with no "support" or "user" object gives supportName "X", userId
    // 0, kind "chats" and status "pending". createdAt falls back to the "at" key.
    return AccessRequest(
        id = id,
        supportName = support?.let { optStr(it, "name") } ?: optStr(o, "supportName") ?: "پشتیبان",
        supportCode = support?.let { optStr(it, "supportCode") } ?: optStr(o, "supportCode"),
        userId = usr?.let { optIntOrNull(it, "id") } ?: optIntOrNull(o, "userId") ?: 0,
        userName = usr?.let { optStr(it, "name") } ?: optStr(o, "userName") ?: "کاربر",
        kind = optStr(o, "kind") ?: "chats",
        reason = optStr(o, "reason"),
        status = optStr(o, "status") ?: "pending",
        conversationId = optIntOrNull(o, "conversationId"),
        createdAt = optStr(o, "createdAt") ?: optStr(o, "at"),
        minutes = mins,
    )
}

/** مهلت باقی‌مانده (دقیقه) تا زمان انقضا؛ وگرنه null. */
private fun remainingMinutes(expiresAt: String?): Int? {
    // If supportMillisOf gives null for the text, the deadline stays unknown and the card shows
    // the short-lived wording.
    val ms = supportMillisOf(expiresAt) ?: return null
    val left = ms - System.currentTimeMillis()
    // A deadline that has already passed gives null rather than zero or a negative count.
    if (left <= 0) return null
    // Integer division rounds down, and coerceAtLeast keeps any time left under one minute at 1.
    // For example, 150000 ms left gives 2, and 30000 ms gives 0, which becomes 1.
    return (left / 60_000L).toInt().coerceAtLeast(1)
}


/**
 * Draws one request as a card with two steps. When armedApprove is null, the card shows approve
 * and reject buttons that call onArm. When it is true or false, the card shows a warning for that
 * choice and a confirm button that calls onConfirm, plus a cancel button that calls onCancel.
 * While busy is true, every button stops taking clicks.
 */
@Composable
private fun AccessRequestCard(
    request: AccessRequest,
    armedApprove: Boolean?,
    busy: Boolean,
    onArm: (Boolean) -> Unit,
    onCancel: () -> Unit,
    onConfirm: (Boolean) -> Unit,
    // باز کردن تیکت مرتبط؛ اگر null باشد دکمهٔ تیکت نمایش داده نمی‌شود.
    onOpenTicket: ((Int) -> Unit)?,
) {
    val shape = RoundedCornerShape(18.dp)
    // The impersonate kind is tinted with the danger colour, and every other kind uses violet.
    val kindTint = if (request.kind == "impersonate") ir.quanevik.app.ui.theme.DangerRose else ir.quanevik.app.ui.theme.Violet400
    // Only the exact string "pending" counts as undecided. Any other status hides the whole action
    // area.
    val decided = request.status != "pending"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ir.quanevik.app.ui.theme.Navy900.copy(alpha = 0.92f))
            .border(1.dp, kindTint.copy(alpha = if (armedApprove != null) 0.5f else 0.18f), shape)
            .padding(horizontal = 14.dp, vertical = 13.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(kindTint.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (request.kind == "impersonate") AppIcons.Person else AppIcons.Chat,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = kindTint,
                )
            }
            Spacer(Modifier.width(11.dp))
            Text(
                accessKindLabel(request.kind),
                modifier = Modifier.weight(1f),
                color = ir.quanevik.app.ui.theme.TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            SupportTag(accessStatusLabel(request.status), accessStatusColor(request.status))
        }

        Spacer(Modifier.height(11.dp))
        // The code is appended after a separator only when supportCode is present. orEmpty turns
        // the null result of let into an empty string.
        AccessKeyValue("پشتیبان", request.supportName + request.supportCode?.let { " · ${fa(it)}" }.orEmpty())
        AccessKeyValue("کاربر", request.userName)
        request.reason?.let { AccessKeyValue("دلیل", it) }
        // The time row appears only when createdAt exists. A blank formatted stamp shows a dash
        // instead.
        request.createdAt?.let { AccessKeyValue("زمان درخواست", supportStamp(it).ifBlank { "—" }) }
        // Known minutes appear in cyan. An unknown deadline appears muted, with text saying the
        // server decides the length.
        AccessKeyValue(
            "مهلت اعتبار",
            request.minutes?.let { "${fa(it)} دقیقه" } ?: "کوتاه‌عمر (سرور تعیین می‌کند)",
            tint = if (request.minutes != null) ir.quanevik.app.ui.theme.Cyan400 else ir.quanevik.app.ui.theme.TextMuted,
        )

        // The link needs both a conversationId and a callback. The access screen always passes a
        // callback, so there the link depends only on conversationId.
        if (request.conversationId != null && onOpenTicket != null) {
            Spacer(Modifier.height(9.dp))
            Text(
                "دیدن تیکت #${fa(request.conversationId)}",
                modifier = Modifier
                    .clip(RoundedCornerShape(11.dp))
                    .background(ir.quanevik.app.ui.theme.Cyan400.copy(alpha = 0.12f))
                    .clickable { onOpenTicket(request.conversationId) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                color = ir.quanevik.app.ui.theme.Cyan400,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Decided cards show nothing below their details.
        if (!decided) {
            Spacer(Modifier.height(13.dp))
            if (armedApprove == null) {
                // مرحلهٔ ۱: هنوز هدف مشخص نیست — کاربر بین تأیید/رد انتخاب می‌کند.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AccessButton("تأیید", ir.quanevik.app.ui.theme.SuccessGreen, enabled = !busy) { onArm(true) }
                    Spacer(Modifier.width(9.dp))
                    AccessButton("رد", ir.quanevik.app.ui.theme.DangerRose, enabled = !busy) { onArm(false) }
                }
            } else {
                // مرحلهٔ ۲: هدف انتخاب شده؛ متنی نمایش داده می‌شود که توضیح
                // می‌دهد با این کار چه چیزی آزاد/مسدود می‌شود.
                Text(
                    text = if (armedApprove) accessApproveWarning(request) else accessRejectWarning(request),
                    color = ir.quanevik.app.ui.theme.TextSecondary,
                    fontSize = 11.sp,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AccessButton(
                        when {
                            // busy is checked first, so while a call is running the confirm button
                            // shows the saving label in both directions.
                            busy -> "در حال ثبت…"
                            armedApprove -> "بله، دسترسی بده"
                            else -> "بله، رد کن"
                        },
                        if (armedApprove) ir.quanevik.app.ui.theme.SuccessGreen else ir.quanevik.app.ui.theme.DangerRose,
                        enabled = !busy,
                        filled = true,
                    ) { onConfirm(armedApprove) }
                    Spacer(Modifier.width(9.dp))
                    AccessButton("انصراف", ir.quanevik.app.ui.theme.TextSecondary, enabled = !busy) { onCancel() }
                }
            }
        }
    }
}

/** هشدار تأیید دسترسی: دقیقاً چه چیزی باز می‌شود و تا چه زمانی. */
private fun accessApproveWarning(request: AccessRequest): String {
    // The time sentence quotes the minutes when they are known. Otherwise it gives the short-lived
    // wording.
    val window = request.minutes?.let {
        "این دسترسی ${fa(it)} دقیقه اعتبار دارد و بعد خودکار بسته می‌شود."
    } ?: "این دسترسی کوتاه‌عمر است و پس از پایان مهلت خودکار بسته می‌شود."
    // The impersonate kind gets the read-only view wording, and every other kind gets the
    // read-chats wording.
    val what = if (request.kind == "impersonate") {
        "با تأیید شما، «${request.supportName}» صفحه‌های برنامه را از دید «${request.userName}» می‌بیند. " +
            "این نما فقط‌خواندنی است: هیچ کاری از طرف کاربر انجام نمی‌شود و هیچ پیامی به نام او فرستاده نمی‌شود."
    } else {
        "با تأیید شما، «${request.supportName}» می‌تواند فهرست گفتگوهای «${request.userName}» را بخواند. " +
            "نوشتن در آن گفتگوها ممکن نیست."
    }
    // Joins the kind sentence and the time sentence, then adds the line about activity logging.
    return "$what $window هر بار استفاده با نام همین پشتیبان در گزارش فعالیت ثبت می‌شود."
}

/**
 * The reject text depends only on the support name. It ignores kind and minutes.
 */
private fun accessRejectWarning(request: AccessRequest): String =
    "درخواست «${request.supportName}» رد می‌شود و هیچ دسترسی‌ای باز نمی‌شود. " +
        "او می‌تواند با دلیل بهتری دوباره درخواست بدهد."

/**
 * Draws a clickable text pill. When disabled, it only changes the text colour and ignores clicks,
 * and the background keeps its tint.
 */
@Composable
private fun AccessButton(
    label: String,
    tint: Color,
    enabled: Boolean = true,
    filled: Boolean = false,
    onClick: () -> Unit,
) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (filled) tint else tint.copy(alpha = 0.13f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        color = when {
            // Disabled is checked first, so a filled button that is disabled shows muted text, not
            // white.
            !enabled -> ir.quanevik.app.ui.theme.TextMuted
            filled -> Color.White
            else -> tint
        },
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Draws a label and value row. The fixed-width label column keeps values lined up across rows, and
 * the value wraps within the remaining width.
 */
@Composable
private fun AccessKeyValue(
    key: String,
    value: String,
    tint: Color = ir.quanevik.app.ui.theme.TextPrimary,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            key,
            modifier = Modifier.width(84.dp),
            color = ir.quanevik.app.ui.theme.TextSecondary,
            fontSize = 11.sp,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = tint,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
    }
}
/** Access requests as a deciding manager sees them: each a card that asks once more before it decides. */
@Composable
fun SupportAdminAccessScreen(token: String, onBack: () -> Unit, padding: PaddingValues, onOpenTicket: (Int) -> Unit) {
    // Holds the raw JSON items. Parsing happens each time the list composes, not when the items
    // are stored.
    val requests = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val flash = remember { mutableStateOf<String?>(null) }
    // This key drives the LaunchedEffect below, so incrementing it fetches the list again.
    val reloadKey = remember { mutableIntStateOf(0) }
    // Only one (id, approve) pair exists for all cards, so arming one card disarms any other.
    var armed by remember { mutableStateOf<Pair<Int, Boolean>?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(reloadKey.intValue) {
        val r = Api.accessRequests(token)
        // The armed choice is cleared after every fetch, whether it succeeds or fails, so a reload
        // after a decision returns each card to step one.
        armed = null
        // On success the items replace the list. If the body or the "items" array is missing, the
        // previous list stays. On failure the list also stays and the error goes into flash.
        if (r.ok) r.body?.optJSONArray("items")?.let { a -> writeRequests(requests, (0 until a.length()).mapNotNull { a.optJSONObject(it) }) }
        else Log.w(TAG, "درخواست‌های دسترسی خوانده نشد: ${r.code} ${r.error}").also { writeFlash(flash, r.error) }
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("درخواست‌های دسترسی", onBack)
        // Nothing on this screen clears flash. A message stays until the next message overwrites
        // it.
        readFlash(flash)?.let { Text(it, color = ir.quanevik.app.ui.theme.Cyan300, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = padding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Items that accessRequestOf rejects are skipped, and the remaining cards are keyed by
            // request id.
            items(readRequests(requests).mapNotNull(::accessRequestOf), key = { it.id }) { req ->
                Box(Modifier.padding(horizontal = 14.dp)) {
                    AccessRequestCard(
                        req, armed?.takeIf { it.first == req.id }?.second, readBusy(busy),
                        onArm = { armed = req.id to it }, onCancel = { armed = null },
                        onConfirm = { decideRequest(scope, busy, token, flash, reloadKey, req.id, it) }, onOpenTicket = onOpenTicket,
                    )
                }
            }
        }
    }
}

/** Ticket figures: opened and closed by day, tickets by state and by category, and today's change. */
@Composable
fun SupportStatsScreen(token: String, onBack: () -> Unit, padding: PaddingValues) {
    var stats by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        val r = Api.supportStats(token)
        // Accepts either a nested "stats" object or the body itself. A missing error text falls
        // back to a fixed message.
        if (r.ok) stats = r.body?.optJSONObject("stats") ?: r.body else error = r.error ?: "آمار خوانده نشد."
    }
    // A missing or non-array key gives an empty list, so each chart can still draw with no data.
    fun rows(key: String) = stats?.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("آمار تیکت‌ها", onBack)
        // Until stats arrive, this shows the error if one is set and a loading view otherwise.
        // return@Column stops the rest of the column from composing.
        if (stats == null) { error?.let { SupportErrorBox(it) } ?: SupportLoading(); return@Column }
        val days = rows("days").map { ChartDay(it.optString("label"), it.optInt("opened"), it.optInt("closed")) }
        val palette = ChartPalette
        val categories = rows("byCategory")
        LazyColumn(Modifier.fillMaxSize(), contentPadding = padding, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                StatsCard("هفتهٔ اخیر") {
                    MiniLineChart(days)
                    // Compares the last day's closed count with the day before it. With only one
                    // day, getOrNull(-1) is null, so the earlier count is 0. With no days, both
                    // counts are 0.
                    TrendBadge(trendPercent(days.lastOrNull()?.closed ?: 0, days.getOrNull(days.size - 2)?.closed ?: 0), goodWhenUp = true)
                }
            }
            // Slice colours cycle by index. With a four-colour palette, the fifth slice reuses the
            // first colour.
            item { StatsCard("وضعیت") { MiniDonutChart(rows("byStatus").mapIndexed { i, o -> ChartSlice(o.optString("label"), o.optInt("value"), palette[i % palette.size]) }) } }
            item {
                StatsCard("دسته‌ها") {
                    // The largest value is the shared scale for every bar. An empty category list
                    // gives 0 and draws no bars.
                    val max = categories.maxOfOrNull { it.optInt("value") } ?: 0
                    categories.forEach { MiniHBar(it.optString("label"), it.optInt("value"), max) }
                }
            }
        }
    }
}

@Composable
private fun StatsCard(title: String, content: @Composable () -> Unit) {
    // The first padding insets the card from the screen edges before clipping. The last padding
    // spaces the content inside the background.
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(18.dp)).background(navy800).padding(14.dp)) {
        Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        content()
    }
}

// State readers and writers for the access requests screen, and the routine that sends an access
// decision and updates that state.
private fun readRequests(state: MutableState<List<JSONObject>>) = state.value
private fun writeRequests(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
private fun readCanDecide(state: MutableState<Boolean>): Boolean = state.value
private fun writeCanDecide(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readLoading(state: MutableState<Boolean>) = state.value
private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<String?>): String? = state.value
private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }

private fun readBusy(state: MutableState<Boolean>) = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlash(state: MutableState<String?>): String? = state.value
private fun writeFlash(state: MutableState<String?>, value: String?) { state.value = value }

private fun readReloadKey(state: MutableIntState) = state.intValue
private fun writeReloadKey(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Sends one approve or reject decision. It marks busy, runs the call in the screen's coroutine
 * scope, then reports the result through flash and triggers a reload on success.
 */
private fun decideRequest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    token: String,
    flash: MutableState<String?>,
    reloadKey: MutableIntState,
    id: Int,
    approve: Boolean,
) {
    // busy is set before the coroutine starts, so the cards disable their buttons as soon as the
    // state is read.
    writeBusy(busy, true)
    scope.launch {
        val r = Api.resolveAccessRequest(token, id, approve)
        // busy is cleared before checking the result, so it is reset on both success and failure.
        writeBusy(busy, false)
        if (r.ok) {
            writeFlash(flash, if (approve) "دسترسی تأیید شد." else "درخواست رد شد.")
            // The bump reruns the screen's fetch, which also clears the armed choice. On failure
            // nothing reloads, so the card stays armed and the user can retry or cancel.
            writeReloadKey(reloadKey, readReloadKey(reloadKey) + 1)
        } else {
            Log.w("SupportProfile", "تصمیم دسترسی ثبت نشد: ${r.code} ${r.error}")
            writeFlash(flash, r.error ?: "تصمیم ثبت نشد.")
        }
    }
}
