/*
 * Renders a support agent's work profile as one scrolling Compose list, filled by six independent
 * server loads that all restart whenever reloadKey changes. Each load writes its own piece of
 * remembered state: identity and own agent entry, availability, stats, own tickets, pending access
 * count and quick replies. Most failures only log a warning and leave the earlier value in place.
 * The header figures are recomputed from these states on every recomposition, with fallbacks so
 * the card can render before any data arrives. Helpers below parse server JSON into SupportTicket
 * and reply lists, format minutes as spans and draw the rows and cards. The quick-reply editor
 * saves locally and bumps reloadKey, so every load runs again.
 */
package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.BuildInfo
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.PrimaryButton
import ir.quanevik.app.ui.components.RoleQuickReplies
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.AppColors
import ir.quanevik.app.ui.theme.ERROR
import ir.quanevik.app.ui.theme.Ink
import ir.quanevik.app.ui.theme.Ink3
import ir.quanevik.app.ui.theme.Ink4
import ir.quanevik.app.ui.theme.SUCCESS
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import ir.quanevik.app.ui.theme.warningAmber
import org.json.JSONObject

private const val ACCESS_LIST_POLL_MS = 15_000L
/**
 * Log tag shared by every warning written when one of the loads below fails.
 */
private const val TAG = "SupportProfile"

/** پروفایل کاری پشتیبان: هویت، آمار، اعلانات، پاسخ‌های آماده و تیکت‌های من. */
@Composable
fun SupportProfileScreen(
    token: String?,
    contentPadding: PaddingValues,
    userName: String?,
    /** نقش کاربر (مثلاً «admin»). */
    userRole: String?,
    unreadNotifications: Int = 0,
    onOpen: (String) -> Unit,
    onTicket: (Int) -> Unit,
    onLogout: () -> Unit,
    onSecretTap: () -> Unit,
    /** ورود/خروج از زمینهٔ پشتیبانی ادمین — null یعنی خود پشتیبان (دکمه پنهان). */
    onExitSupportMode: (() -> Unit)? = null,
) {
    // Without a token the screen shows only a header and a message, then returns before any
    // remember or LaunchedEffect runs, so no request is made; past this branch token is smart-cast
    // to non-null.
    if (token == null) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader("پروفایل پشتیبانی")
            SupportErrorBox("برای دیدن پروفایل کاری باید وارد شوید.")
        }
        return
    }
    // Only the exact role string "admin" counts; a null or any other role gives false, which only
    // changes the label of the access-requests row.
    val isAdmin = userRole == "admin"

    // The agent entry flagged isMe; it stays null until loaded or when no entry carries the flag,
    // and every read from it then falls back.
    var me by remember { mutableStateOf<JSONObject?>(null) }
    var identity by remember { mutableStateOf<JSONObject?>(null) }
    var availability by remember { mutableStateOf<JSONObject?>(null) }
    var stats by remember { mutableStateOf<JSONObject?>(null) }
    var mine by remember { mutableStateOf<List<SupportTicket>>(emptyList()) }
    var quickReplies by remember { mutableStateOf<List<String>>(emptyList()) }
    /** شمار درخواست‌های دسترسی منتظر تأیید. */
    val pendingAccessState = remember { mutableIntStateOf(0) }
    var pendingAccess by pendingAccessState
    var loading by remember { mutableStateOf(true) }
    // Every LaunchedEffect below is keyed on this value, so incrementing it cancels any load still
    // running and starts all six again.
    var reloadKey by remember { mutableIntStateOf(0) }
    var showReplies by remember { mutableStateOf(false) }
    val context = LocalContext.current

    LaunchedEffect(reloadKey) {
        loading = true
        val r = Api.supportAgents(token)
        if (r.ok) {
            identity = r.body?.optJSONObject("identity")
            // Non-object entries are dropped, then the first agent with isMe true wins; for agents
            // [{name:A},{name:B,isMe:true}] me becomes B's object.
            me = r.body?.optJSONArray("agents")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }?.firstOrNull { it.optBoolean("isMe") }
        } else Log.w(TAG, "هویت پشتیبان خوانده نشد: ${r.code} ${r.error}")
        loading = false
    }
    LaunchedEffect(reloadKey) {
        // This call is made without the token, unlike the other loads.
        val r = Api.supportAvailability()
        if (r.ok) availability = r.body else Log.w(TAG, "ساعت کاری خوانده نشد: ${r.code} ${r.error}")
    }
    LaunchedEffect(reloadKey) {
        val r = Api.supportStats(token)
        // Stats may arrive nested under "stats" or as the body itself; the whole body is used when
        // that key is missing.
        if (r.ok) stats = r.body?.optJSONObject("stats") ?: r.body else Log.w(TAG, "آمار پشتیبانی خوانده نشد: ${r.code} ${r.error}")
    }
    LaunchedEffect(reloadKey) {
        val r = Api.supportTickets(token, "all", mine = true)
        // Each ticket object is mapped through supportTicketOf; a missing array gives an empty
        // list, while a failed call leaves the previous list untouched.
        if (r.ok) mine = r.body?.optJSONArray("tickets")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::supportTicketOf) } } ?: emptyList()
        else Log.w(TAG, "تیکت‌های من خوانده نشد: ${r.code} ${r.error}")
    }
    /** شمار درخواست‌های دسترسی منتظر تأیید (فقط وضعیت «pending»). */
    LaunchedEffect(reloadKey) {
        val r = Api.accessRequests(token)
        if (r.ok) {
            val items = r.body?.optJSONArray("items")
            var n = 0
            // Non-object entries are skipped and only an exact "pending" status counts, so items
            // pending, approved, pending give 2; a missing array gives 0.
            if (items != null) for (i in 0 until items.length()) {
                val o = items.optJSONObject(i) ?: continue
                if (optStr(o, "status") == "pending") n += 1
            }
            pendingAccess = n
        } else Log.w(TAG, "درخواست‌های دسترسی خوانده نشد: ${r.code} ${r.error}")
    }
    /** کاتالوگ پاسخ‌های آماده نقش پشتیبان — چیپ‌های شیت «تنظیم پاسخ‌های آماده». */
    LaunchedEffect(reloadKey) {
        val r = Api.quickReplies(token, "support")
        // On failure the list is cleared first, so the local fallback below is always applied in
        // that case too.
        quickReplies = if (r.ok) supportQuickRepliesOf(r.body) else emptyList()
        if (!r.ok) Log.w(TAG, "پاسخ‌های آماده خوانده نشد: ${r.code} ${r.error}")
        // در نبود پاسخ از سرور، مجموعهٔ نقش پشتیبان از RoleQuickReplies
        if (quickReplies.isEmpty()) quickReplies = RoleQuickReplies.loadSet(context, RoleQuickReplies.SET_SUPPORT)
    }

    // An empty JSONObject is passed while me is null, so each read yields its fallback instead of
    // needing a null check.
    val name = optStr(me ?: JSONObject(), "name") ?: "پشتیبان"
    // Falls back to the userName argument when the agent entry has no real name.
    val realName = optStr(me ?: JSONObject(), "realName") ?: userName
    val code = optStr(me ?: JSONObject(), "code")
    // The agent entry's avatar is preferred, then the one from the identity object.
    val avatar = optStr(me ?: JSONObject(), "avatar") ?: optStr(identity ?: JSONObject(), "avatar")
    // The server count is preferred; otherwise own tickets whose status is not "closed" are
    // counted, so statuses open, pending, closed give 2.
    val openTickets = optIntOrNull(me ?: JSONObject(), "openTickets") ?: mine.count { it.status != "closed" }
    // Offline unless availability has loaded and its online flag is true.
    val online = availability?.optBoolean("online") == true
    // A server-made label wins; otherwise minutes are formatted by supportDuration, so 95 gives
    // one hour and a missing value gives a dash.
    val avg = optStr(stats ?: JSONObject(), "avgFirstReplyLabel") ?: supportDuration(optIntOrNull(stats ?: JSONObject(), "avgFirstReplyMinutes"))
    /** درصد رضایت از آمار پشتیبانی. */
    val satisfaction = stats?.let { optIntOrNull(it.optJSONObject("satisfaction") ?: JSONObject(), "percent") }
    val closedToday = optIntOrNull(stats ?: JSONObject(), "closedToday") ?: 0
    // Counts own tickets still waiting for a reply, leaving closed ones out.
    val unansweredMine = mine.count { it.unanswered && it.status != "closed" }

    LazyColumn(
        Modifier.fillMaxWidth().statusBarsPadding(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // ── بازگشت به زمینهٔ ادمین (فقط وقتی ادمین وسط زمینهٔ پشتیبانی باشد) ─────────
        if (onExitSupportMode != null) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(18.dp))
                        .background(AppColors.gold.copy(alpha = 0.14f))
                        .clickable { onExitSupportMode() }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(AppIcons.chevRight, contentDescription = null, tint = AppColors.gold, modifier = Modifier.size(18.dp))
                    Text("در زمینهٔ پشتیبانی هستید — بازگشت به پروفایل", color = AppColors.gold, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                }
            }
        }

        // ── هویت کاری + آمار سریع ────────────────────────────
        item {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(26.dp))
                    .background(Color.White).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Box(
                        Modifier.clip(RoundedCornerShape(16.dp)).background(AppColors.goldDark).padding(horizontal = 10.dp, vertical = 5.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("پشتیبان House360", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black) }
                }
                Avatar(avatar, name, 66.dp)
                Text(name, color = Ink, fontSize = 19.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                // چیپِ حالت + کد کاری
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(if (online) SUCCESS else Ink4))
                    Text(if (online) "آنلاین" else "آفلاین", color = if (online) SUCCESS else Ink3, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // The work code is appended only when the agent entry has one.
                    if (code != null) Text("·  $code", color = Ink3, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // The real name shows only when it differs from the display name, so it is never
                // printed twice.
                if (realName != null && realName != name) Text(realName, color = Ink3, fontSize = 13.sp)
                HorizontalDivider()
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                    MiniStat(openTickets.toString(), "باز")
                    // امروز = تیکت‌های بستهٔ امروز.
                    MiniStat(closedToday.toString(), "امروز بسته")
                    MiniStat(avg, "میانگین پاسخ")
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                    MiniStat(unansweredMine.toString(), "بدون پاسخ")
                    MiniStat(if (satisfaction == null) "—" else "$satisfaction٪", "رضایت")
                }
                HorizontalDivider()
                // بک‌لاگ مشترک تیم — فقط نمایشی.
                SupportTeamBacklog(availability?.optInt("unassignedOpen"))
                Button(
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Ink, contentColor = Color.White),
                    onClick = { onOpen("support-desk") },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                ) {
                    Text("باز کردن میز پشتیبانی", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black, maxLines = 1)
                }
            }
        }

        // The state object itself is passed, not its current value.
        item { SettingGroup { SupportSettingRows(onOpen, isAdmin, unreadNotifications, pendingAccessState) } }

        // ── قرارداد حرفه‌ای پشتیبانی ─────────────────────────────────────────
        item { SupportSectionTitle("تعهد حرفه‌ای") }
        item {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(24.dp))
                    .background(Color.White).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SupportCue(AppIcons.check, "پاسخ صادقانه، شفاف و بر پایه داده‌های واقعی محصول.")
                SupportCue(AppIcons.lock, "لمس داده‌های مالک فقط با اجازه صریح از دسترسی و حسابرسی امن.")
                SupportCue(AppIcons.shield, "نوبت واقعی، SLA و هر تأیید حساس همواره در سرور ثبت می‌شوند.")
                SupportCue(AppIcons.alert, "موارد اضطراری تسویه مالی، امنیت PIN و مدارک فقط در مسیر تأییدشده.")
            }
        }

        // ── مرکز اعلانات ──
        item { SupportSectionTitle("اعلانات") }
        item {
            // The subtitle switches to a count of unread items, and the badge appears only when
            // that count is above zero.
            ProRow(AppIcons.bellDot, "مرکز اعلانات", if (unreadNotifications > 0) "$unreadNotifications پیام تازه" else "مواردی که نشستهٔ بعد لازم دارند", badge = unreadNotifications) { onOpen("notifications") }
        }
        // درخواست‌های دسترسی منتظر تأیید
        if (pendingAccess > 0) item { ProRow(AppIcons.users, "درخواست‌های دسترسی", "$pendingAccess درخواست در انتظار تأیید شما", badge = pendingAccess) { onOpen("support-access") } }

        // ── پاسخ‌های آماده ──────
        item { SupportSectionTitle("پاسخ‌های آماده") }
        item {
            // Opening the editor only sets a flag; the editor is added as a separate list item
            // below.
            ProRow(AppIcons.phone, "تنظیم پاسخ‌های آماده", if (quickReplies.isEmpty()) "پاسخ‌های عمومی" else "${quickReplies.size} پاسخ آماده") { showReplies = true }
        }
        // After a save, onChanged bumps reloadKey, so every load reruns; if the server then
        // returns a non-empty list, that list is what this screen shows.
        if (showReplies) item { SupportQuickRepliesEditor(quickReplies, onChanged = { reloadKey++ }, onDismiss = { showReplies = false }) }

        // The "view all" action appears only when there are own tickets, and it opens the support
        // desk.
        item { SupportSectionTitle("آخرین تیکت‌های من", if (mine.isEmpty()) null else "مشاهدهٔ همه") { onOpen("support-desk") } }
        // At most three tickets are shown, keyed by id; Compose requires these keys to be unique
        // within the list.
        if (mine.isEmpty()) item { SupportEmptyHint("هنوز تیکتی به شما اختصاص نیافته.") }
        else items(mine.take(3), key = { it.id }) { t ->
            TicketCard(
                ticket = t,
                agentView = true,
                mine = true,
                onClick = { onTicket(t.id) },
            )
        }

        item {
            SettingGroup {
                SettingRow(AppIcons.shield, "دستگاه\u200cهای من") { onOpen("sessions") }
                RowDivider()
                SettingRow(AppIcons.settings, "تنظیمات") { onOpen("settings") }
            }
        }
        item {
            // White button with the error color that hands control to onLogout; it has no state of
            // its own.
            Button(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(48.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = ERROR),
                elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp),
                onClick = onLogout,
            ) { Icon(AppIcons.logout, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("خروج از حساب", color = ERROR, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
        // The version line carries the secret-tap callback.
        item { SupportVersionLine(onSecretTap) }
    }
}

// Setting rows that open the support sections of the profile screen.
@Composable
private fun SupportSettingRows(
    onOpen: (String) -> Unit, isAdmin: Boolean, unreadNotifications: Int, pendingAccess: MutableIntState,
) {
    // Each row hands a fixed route string to onOpen, and the caller decides what opens.
    SettingRow(AppIcons.Chat, "صف تیکت‌ها", tint = cyan400) { onOpen("supportQueue") }
    RowDivider()
    SettingRow(AppIcons.Doc, "پایگاه دانش و چک‌لیست") { onOpen("supportKb") }
    RowDivider()
    SettingRow(AppIcons.Shield, "تست سلامت سرویس‌ها") { onOpen("supportHealth") }
    RowDivider()
    SettingRow(AppIcons.Doc, "آمار تیکت‌ها") { onOpen("supportStats") }
    RowDivider()
    // Reading intValue inside this composable ties these rows to the pending-access state, so a
    // new count redraws them.
    val pendingCount = pendingAccess.intValue
    // Admins see the general label and others see "my requests"; the trailing count and amber tint
    // appear only when something is pending.
    SettingRow(
        AppIcons.ShieldAlert,
        if (isAdmin) "درخواست‌های دسترسی" else "درخواست‌های دسترسی من",
        trailing = if (pendingCount > 0) "${pendingCount.fa()} در انتظار" else null,
        tint = if (pendingCount > 0) warningAmber else textSecondary,
    ) { onOpen("supportAccess") }
    RowDivider()
    SettingRow(
        AppIcons.Bell, "اعلان‌ها",
        trailing = if (unreadNotifications > 0) "${unreadNotifications.fa()} تازه" else null,
        tint = if (unreadNotifications > 0) cyan400 else textSecondary,
    ) { onOpen("notifications") }
}

// Replies may come as objects with a "text" field or as plain strings, under any of several keys.
private fun supportQuickRepliesOf(body: JSONObject?): List<String> {
    // The first array found under items, replies or quickReplies, in that order, is used; a null
    // body or none of the keys gives an empty list.
    val arr = body?.optJSONArray("items")
        ?: body?.optJSONArray("replies")
        ?: body?.optJSONArray("quickReplies")
        ?: return emptyList()
    val out = ArrayList<String>(arr.length())
    for (i in 0 until arr.length()) {
        // Null entries are skipped outright.
        if (arr.isNull(i)) continue
        val obj = arr.optJSONObject(i)
        // Object entries give their "text" field, while plain entries are trimmed and dropped when
        // blank, so ["  Hi ", {"text":"Wait"}, "", null] gives ["Hi", "Wait"].
        val text: String? = if (obj != null) {
            optStr(obj, "text")
        } else {
            arr.optString(i).trim().ifEmpty { null }
        }
        if (text != null) out.add(text)
    }
    return out
}

/** A desk row from the server's ticket object; missing labels fall back to plain ones. */
internal fun supportTicketOf(o: JSONObject): SupportTicket {
    // With org.json optInt, a missing id becomes 0, and that value also feeds the fallback code
    // below.
    val id = o.optInt("id")
    // Kept nullable so the wait label can fall back to supportDuration, which turns null into a
    // dash.
    val wait = optIntOrNull(o, "waitMinutes")
    // Missing fields take defaults: status "open", priority "normal", refType "none", userName a
    // plain user label, and code "#" followed by the id.
    return SupportTicket(
        id = id, userId = o.optInt("userId"), userName = optStr(o, "userName") ?: "کاربر",
        userPhone = optStr(o, "userPhone"), userRole = optStr(o, "userRole"), userVerified = o.optBoolean("userVerified"),
        lastMessage = optStr(o, "lastMessage"), lastMessageAt = optStr(o, "lastMessageAt"),
        unanswered = o.optBoolean("unanswered"), unread = o.optInt("unread"),
        status = optStr(o, "status") ?: "open", statusLabel = optStr(o, "statusLabel") ?: "باز",
        priority = optStr(o, "priority") ?: "normal", priorityLabel = optStr(o, "priorityLabel") ?: "عادی",
        category = optStr(o, "category"), categoryLabel = optStr(o, "categoryLabel"),
        assignedToId = optIntOrNull(o, "assignedToId"), assignedToName = optStr(o, "assignedToName"),
        lockWarn = o.optBoolean("lockWarn"), lockByName = optStr(o, "lockByName"),
        waitMinutes = wait, waitLabel = optStr(o, "waitLabel") ?: supportDuration(wait),
        satisfaction = optStr(o, "satisfaction"), createdAt = optStr(o, "createdAt"), code = optStr(o, "code") ?: "#${fa(id)}",
        followupLabel = optStr(o, "followupLabel"), followupDue = o.optBoolean("followupDue"),
        isBug = o.optBoolean("isBug"), isFeature = o.optBoolean("isFeature"),
        refType = optStr(o, "refType") ?: "none", refTypeLabel = optStr(o, "refTypeLabel"), refId = optIntOrNull(o, "refId"),
        refTitle = optStr(o, "refTitle"), refSubtitle = optStr(o, "refSubtitle"),
    )
}

/** Minutes as a short Persian span («۱۲ دقیقه», «۳ ساعت»); a dash when unknown. */
internal fun supportDuration(minutes: Int?): String = when {
    // Integer division picks the unit, so 45 gives minutes, 150 gives 2 hours and 3000 gives 2
    // days, with remainders dropped.
    minutes == null -> "—"
    minutes < 60 -> "${fa(minutes)} دقیقه"
    minutes < 24 * 60 -> "${fa(minutes / 60)} ساعت"
    else -> "${fa(minutes / (24 * 60))} روز"
}

/**
 * Two-line stat cell; the value is passed through fa before display, so callers hand in raw
 * numbers or labels as strings.
 */
@Composable
private fun MiniStat(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.fa(), color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
        Text(label, color = Ink3, fontSize = 11.sp)
    }
}

/**
 * Dark tappable row with icon, title and subtitle; the subtitle is passed through fa, and a badge
 * tag appears only when badge is positive.
 */
@Composable
private fun ProRow(icon: ImageVector, title: String, subtitle: String, badge: Int = 0, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(20.dp)).background(navy800)
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null, tint = cyan400, modifier = Modifier.size(20.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(subtitle.fa(), color = textSecondary, fontSize = 12.sp)
        }
        if (badge > 0) SupportTag(fa(badge), warningAmber)
    }
}

/** A ticket of the desk: who, its code and state, the last message and how long it has waited. */
@Composable
internal fun TicketCard(ticket: SupportTicket, agentView: Boolean, mine: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(18.dp)).background(navy800)
            .clickable(onClick = onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(ticket.userName, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The unanswered tag is shown only for tickets that are not closed.
            if (ticket.unanswered && ticket.status != "closed") SupportTag("بی‌پاسخ", warningAmber)
            // Closed tickets get a muted status tag; every other status uses cyan.
            SupportTag(ticket.statusLabel, if (ticket.status == "closed") textMuted else cyan400)
        }
        ticket.lastMessage?.let { Text(it, color = textSecondary, fontSize = 12.sp, maxLines = 2) }
        // The footer joins only the non-null parts with a dot: code, category, wait, and the
        // assignee only in agent view of tickets that are not the viewer's own, with a no-agent
        // label when unassigned.
        Text(
            listOfNotNull(ticket.code.fa(), ticket.categoryLabel, "انتظار ${ticket.waitLabel}",
                if (agentView && !mine) ticket.assignedToName ?: "بدون کارشناس" else null).joinToString(" · "),
            color = textMuted, fontSize = 11.sp,
        )
    }
}

/**
 * Section heading; the action text is drawn and clickable only when action is non-null.
 */
@Composable
private fun SupportSectionTitle(title: String, action: String? = null, onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        action?.let { Text(it, color = cyan400, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onAction)) }
    }
}

/**
 * One line of the professional-commitment list, with a green icon before wrapped text.
 */
@Composable
private fun SupportCue(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(icon, contentDescription = null, tint = SUCCESS, modifier = Modifier.size(16.dp))
        Text(text, color = Ink3, fontSize = 12.sp, lineHeight = 20.sp)
    }
}

/** Open tickets no agent has taken yet; nothing when the server did not say. */
@Composable
private fun SupportTeamBacklog(unassignedOpen: Int?) {
    if (unassignedOpen == null) return
    // Zero shows an empty-queue message in a lighter ink; any positive count shows the number in
    // full ink.
    Text(
        if (unassignedOpen > 0) "${fa(unassignedOpen)} تیکت باز بدون کارشناس در صف تیم" else "صف تیم خالی است.",
        color = if (unassignedOpen > 0) Ink else Ink4, fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

/** Edits the support set of canned replies, one a line; saved on this device. */
@Composable
private fun SupportQuickRepliesEditor(replies: List<String>, onChanged: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Seeded once from replies with no remember key, so later changes to replies do not overwrite
    // what is being typed while the editor stays open.
    var text by remember { mutableStateOf(replies.joinToString("\n")) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FormTextField("هر پاسخ در یک خط", text, { text = it }, "در حال بررسی هستم.", singleLine = false, minHeight = 120)
        PrimaryButton("ذخیرهٔ پاسخ‌ها", loading = false, modifier = Modifier.fillMaxWidth()) {
            // Lines are trimmed and blank ones dropped, so "a\n\n b " saves ["a", "b"]; the reload
            // is then triggered and the editor closed, in that order.
            RoleQuickReplies.save(context, RoleQuickReplies.SET_SUPPORT, text.split("\n").map { it.trim() }.filter { it.isNotEmpty() })
            onChanged()
            onDismiss()
        }
    }
}

/**
 * Centered muted hint used when a section has nothing to list.
 */
@Composable
private fun SupportEmptyHint(text: String) {
    Text(text, color = textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(24.dp))
}

/** The version line; a tap on it opens the hidden page. */
@Composable
private fun SupportVersionLine(onSecretTap: () -> Unit) {
    // The whole padded width is tappable, not only the text itself.
    Text(
        "نسخهٔ ${BuildInfo.versionName.fa()}", color = textMuted, fontSize = 11.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSecretTap).padding(12.dp),
    )
}
