/*
 * Staff work one support ticket here: the thread with the user, a reply box with quick replies,
 * the ticket card and its actions, and dialogs for the user, their chats, the view as the user,
 * staff actions and the knowledge base. The ticket detail is fetched again each time reloadKey is
 * bumped and is parsed into ticket and internalNote by absorb. The thread is loaded in full once,
 * and after that only messages newer than lastId are loaded and merged in. Staff actions go
 * through act, which uses busy to allow only one at a time. Results and errors show in flash,
 * which clears itself after three seconds.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.ChatMapper
import ir.quanevik.app.data.ChatMessage
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.PrimaryButton
import ir.quanevik.app.ui.components.RoleQuickReplies
import ir.quanevik.app.ui.components.SelectChip
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.blue600
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import ir.quanevik.app.ui.theme.warningAmber
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** برگهٔ فعال صفحهٔ پشتیبانی. */
private enum class SupportSheetKind { NONE, USER, CHATS, ACTIONS, IMPERSONATE, KB }

/**
 * Pairs a ChatMessage with its sender's name, which may be null.
 */
private data class SupportPeekMessage(
    val message: ChatMessage,
    val senderName: String?,
    val fromSubject: Boolean,
)

/** کاربری که برای نگاه کوتاه انتخاب شده است: شناسه و عنوان نمایشی. */
private data class SupportPeekTarget(val id: Int, val title: String)

/**
 * عملیاتی که سرور برای تیکت پیشنهاد می‌دهد؛ `key` شناسهٔ هدف، `kind` نوع عملیات،
 * `warning` متن هشدار پیش از تأیید، `done` پیام پس از انجام و `danger`
 * نشانهٔ پرخطر بودن عملیات است.
 */
private data class SupportTicketAction(
    val key: String,
    val kind: String?,
    val label: String,
    val warning: String,
    val done: String,
    val danger: Boolean,
)

/**
 * A support ticket worked by staff: the thread with the user and the reply box, the ticket's state
 * (link, reopen, follow-up, video request) and the sheets for the user, their chats, staff actions,
 * the view as the user and the knowledge base.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SupportTicketScreen(token: String, conversationId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * ticket is the parsed view of the reply; detail keeps the raw reply, because the user sheet
     * and the actions sheet read their fields from it.
     */
    val ticket = remember { mutableStateOf<SupportTicket?>(null) }
    val internalNote = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    /**
     * The highest message id seen so far; 0 means none.
     */
    val lastId = remember { mutableIntStateOf(0) }
    val loadingThread = remember { mutableStateOf(true) }
    /**
     * act sets this to true. The blocks in this file set it back to false after their request, and
     * the helpers are given busy.
     */
    val busy = remember { mutableStateOf(false) }
    val flash = remember { mutableStateOf<String?>(null) }
    /**
     * Bumping this re-runs the detail fetch below.
     */
    val reloadKey = remember { mutableIntStateOf(0) }
    var draft by remember { mutableStateOf("") }
    var linkId by remember { mutableStateOf("") }
    var sheet by remember { mutableStateOf(SupportSheetKind.NONE) }
    /**
     * remember loads the quick replies once and keeps them across recompositions.
     */
    val quick = remember { RoleQuickReplies.loadSet(context, RoleQuickReplies.SET_SUPPORT) }
    /**
     * If a fetch fails, the old detail and ticket stay on screen and only flash changes.
     */
    LaunchedEffect(reloadKey.intValue) {
        val r = Api.supportTicket(token, conversationId)
        if (r.ok) { detail.value = r.body; absorb(ticket, internalNote, r.body) } else flash.value = r.error
    }
    /**
     * The Unit key makes this run once, with fresh = true for the full thread.
     */
    LaunchedEffect(Unit) { loadMessages(token, conversationId, lastId, messages, loadingThread, true) }
    /**
     * Keyed on the text itself: a different message restarts the 3-second timer, but setting the
     * same text again does not.
     */
    LaunchedEffect(flash.value) { if (flash.value != null) { delay(3000); flash.value = null } }
    /** One staff action at a time. */
    fun act(block: suspend () -> Unit) {
        // The check runs before launch, so a second tap while a block is running is dropped. A
        // block that never clears busy leaves every later action blocked.
        if (busy.value) return
        busy.value = true
        scope.launch { block() }
    }
    /**
     * Null until the first detail fetch succeeds; until then the header uses the fallback title
     * and the ticket card is left out.
     */
    val t = ticket.value

    Box(Modifier.fillMaxSize().imePadding()) {
        Column(Modifier.fillMaxSize()) {
            ScreenHeader(t?.let { "${it.userName} · ${it.code.fa()}" } ?: "تیکت", onBack)
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (t != null) item {
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(navy800).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // A closed status is muted; any other status is shown in cyan.
                            SupportTag(t.statusLabel, if (t.status == "closed") textMuted else cyan400)
                            SupportTag(t.priorityLabel, warningAmber)
                            t.categoryLabel?.let { SupportTag(it, textSecondary) }
                        }
                        // trim removes the trailing space when refTitle is missing. A missing
                        // label in the middle still leaves a double space.
                        Text(
                            if (t.refType == "none") "بدون موضوع" else "موضوع: ${t.refTypeLabel.orEmpty()} ${t.refTitle.orEmpty()}".trim(),
                            color = textPrimary, fontSize = 13.sp,
                        )
                        // The reminder turns rose once followupDue is set, and is amber before
                        // that.
                        t.followupLabel?.let { Text("یادآوری: $it", color = if (t.followupDue) dangerRose else warningAmber, fontSize = 12.sp) }
                        internalNote.value?.let { Text("یادداشت داخلی: $it", color = textSecondary, fontSize = 12.sp) }
                        // Only digits are kept, so typing "12a3" leaves "123".
                        FormTextField(null, linkId, { linkId = it.filter(Char::isDigit) }, "شناسهٔ آگهی", keyboardType = KeyboardType.Number)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            SupportMiniButton("اتصال به آگهی", busy.value, primary = true) {
                                // toIntOrNull gives null for an empty field or for a number too
                                // large for Int; null is passed on as it is.
                                act { linkTicketSubject(token, conversationId, "listing", linkId.toIntOrNull(), busy, flash, reloadKey) }
                            }
                            SupportMiniButton("اتصال به کاربر", busy.value) {
                                act { linkTicketSubject(token, conversationId, "user", t.userId, busy, flash, reloadKey) }
                            }
                            // Removing the subject is offered only when the ticket has one.
                            if (t.refType != "none") SupportMiniButton("برداشتن موضوع", busy.value, danger = true) {
                                act { linkTicketSubject(token, conversationId, "none", null, busy, flash, reloadKey) }
                            }
                        }
                    }
                }
                item {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // These only switch the sheet, so they stay enabled while busy.
                        SupportMiniButton("کاربر") { sheet = SupportSheetKind.USER }
                        SupportMiniButton("گفتگوهای کاربر") { sheet = SupportSheetKind.CHATS }
                        SupportMiniButton("از دید کاربر") { sheet = SupportSheetKind.IMPERSONATE }
                        SupportMiniButton("اقدامات") { sheet = SupportSheetKind.ACTIONS }
                        SupportMiniButton("پایگاه دانش") { sheet = SupportSheetKind.KB }
                        SupportMiniButton("درخواست ویدیو", busy.value) {
                            act { requestVideoForUser(token, conversationId, busy, flash, lastId, messages, loadingThread) }
                        }
                        // Reopening is offered only for a closed ticket, and not before the ticket
                        // has loaded.
                        if (t?.status == "closed") SupportMiniButton("بازکردن دوباره", busy.value, primary = true) {
                            act { reopenSupportTicket(token, conversationId, busy, flash, ticket, internalNote, reloadKey) }
                        }
                        // With no reminder set, the button asks for one 24 hours ahead; otherwise
                        // null is passed to clear it.
                        if (t?.followupLabel == null) SupportMiniButton("یادآوری فردا", busy.value) {
                            act { sendFollowupAndReload(24, token, conversationId, busy, flash, reloadKey) }
                        } else SupportMiniButton("برداشتن یادآوری", busy.value) {
                            act { sendFollowupAndReload(null, token, conversationId, busy, flash, reloadKey) }
                        }
                    }
                }
                if (loadingThread.value) item { SupportLoading() }
                // LazyColumn needs each message id to be unique.
                items(messages.value, key = { it.id }) { m -> TicketBubble(m) }
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip tap replaces the whole draft with that reply, and chips are never shown
                // as selected.
                quick.forEach { q -> SelectChip(q, false) { draft = q } }
            }
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) { FormTextField(null, draft, { draft = it }, "پاسخ به کاربر…", singleLine = false) }
                PrimaryButton("ارسال", loading = busy.value, enabled = draft.isNotBlank()) {
                    act {
                        // The trimmed draft is read when the block runs.
                        val r = Api.sendChatMessage(token, conversationId, draft.trim(), null)
                        // busy is cleared before the thread reload, so the reload does not hold up
                        // other actions. On failure the draft is kept so it can be sent again.
                        busy.value = false
                        if (r.ok) {
                            draft = ""
                            // An incremental load pulls in the new reply. The ticket is then
                            // refetched, since replying may change its state.
                            loadMessages(token, conversationId, lastId, messages, loadingThread, false)
                            reloadKey.intValue++
                        } else flash.value = r.error ?: "پاسخ فرستاده نشد."
                    }
                }
            }
        }
        flash.value?.let {
            // Drawn last in the Box so it overlays the thread; the 120dp bottom padding keeps it
            // above the input rows.
            Text(
                it, color = textPrimary, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 120.dp, start = 24.dp, end = 24.dp)
                    .clip(RoundedCornerShape(14.dp)).background(navy800).padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }

    /**
     * Shared by every sheet, and also called by the actions and knowledge-base sheets after they
     * finish.
     */
    val close = { sheet = SupportSheetKind.NONE }
    /**
     * One enum value picks the dialog, so at most one sheet is open at a time.
     */
    when (sheet) {
        SupportSheetKind.NONE -> Unit
        SupportSheetKind.USER -> SupportSheet("کاربر", close) {
            // A missing user object becomes an empty one, so the optional lines drop out through
            // listOfNotNull, and verified and the listing count show their defaults.
            val u = detail.value?.optJSONObject("user") ?: JSONObject()
            listOfNotNull(
                optStr(u, "name"), optStr(u, "phone")?.fa(), optStr(u, "roleLabel"),
                if (u.optBoolean("verified")) "تأییدشده" else "تأییدنشده",
                "${fa(u.optInt("listings"))} آگهی", optStr(u, "joinedAt")?.let { "عضویت: ${supportStamp(it)}" },
            ).forEach { Text(it, color = textPrimary, fontSize = 13.sp) }
        }
        SupportSheetKind.CHATS -> SupportSheet("گفتگوهای کاربر", close) {
            // userId is 0 until the ticket has loaded; UserPeek fetches again when it changes.
            UserPeek(token, conversationId, t?.userId ?: 0, "chats", flash) { body ->
                val targets = body.optJSONArray("items")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
                // One chat is expanded at a time; tapping another title replaces it. Equality is
                // the data class's, so it compares both id and title.
                var open by remember { mutableStateOf<SupportPeekTarget?>(null) }
                targets.forEach { o ->
                    val target = SupportPeekTarget(o.optInt("id"), optStr(o, "title") ?: "گفتگو")
                    Text(target.title, color = cyan400, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { open = target }.padding(vertical = 6.dp))
                    if (open == target) o.optJSONArray("messages")?.let { a ->
                        (0 until a.length()).map { a.getJSONObject(it) }.map {
                            SupportPeekMessage(ChatMapper.message(it), optStr(it, "senderName"), it.optBoolean("fromSubject"))
                        }.forEach { p ->
                            Text("${p.senderName ?: "—"}: ${p.message.text}", color = if (p.fromSubject) textPrimary else textSecondary, fontSize = 12.sp)
                        }
                    }
                }
                if (targets.isEmpty()) Text("کاربر گفتگویی ندارد.", color = textSecondary, fontSize = 12.sp)
            }
        }
        SupportSheetKind.IMPERSONATE -> SupportSheet("از دید کاربر", close) {
            UserPeek(token, conversationId, t?.userId ?: 0, "impersonate", flash) { body ->
                body.optJSONArray("lines")?.let { a -> (0 until a.length()).forEach { Text(a.optString(it), color = textPrimary, fontSize = 13.sp) } }
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "اگر چیزی که او می‌بیند با گفته‌اش نمی‌خواند، مشکل معمولاً وضعیت حساب یا نقش اوست — نه اپ.",
                    color = TextMuted,
                    fontSize = 10.sp,
                    lineHeight = 19.sp
                )
            }
        }
        SupportSheetKind.ACTIONS -> SupportSheet("اقدامات", close) {
            // null shows the list of actions. Picking one shows its warning and a confirm button.
            // A failed confirm leaves the warning up so it can be tried again.
            var pending by remember { mutableStateOf<SupportTicketAction?>(null) }
            // Missing string fields become empty text through optString, so an action can show an
            // empty label or warning.
            val actions = detail.value?.optJSONArray("actions")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty().map {
                SupportTicketAction(it.optString("key"), optStr(it, "kind"), it.optString("label"), it.optString("warning"), it.optString("done"), it.optBoolean("danger"))
            }
            val p = pending
            if (p == null) actions.forEach { a -> SupportMiniButton(a.label, busy.value, danger = a.danger) { pending = a }; Spacer(Modifier.height(6.dp)) }
            else {
                Text(p.warning, color = textSecondary, fontSize = 12.sp, lineHeight = 21.sp)
                Spacer(Modifier.height(10.dp))
                // Both flags are set, and in SupportMiniButton danger wins, so a dangerous action
                // is confirmed in rose.
                SupportMiniButton("بله، ${p.label}", busy.value, danger = p.danger, primary = true) {
                    act {
                        val r = Api.ticketAction(token, conversationId, p.key)
                        busy.value = false
                        // On failure with no error text, a fallback message is shown.
                        flash.value = if (r.ok) p.done else r.error ?: "انجام نشد."
                        // Closing drops the dialog from composition and with it pending, so the
                        // next open starts from the list.
                        if (r.ok) { reloadKey.intValue++; close() }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = "هر اقدام با نام شما در گزارش فعالیت ثبت می‌شود.",
                color = TextMuted,
                fontSize = 11.sp,
                lineHeight = 20.sp
            )
        }
        SupportSheetKind.KB -> SupportSheet("پایگاه دانش", close) {
            // null means still loading. A reply without items, including a failed one, becomes an
            // empty list and shows nothing.
            var items by remember { mutableStateOf<List<JSONObject>?>(null) }
            // Runs each time the sheet opens, because closing removes this content from
            // composition.
            LaunchedEffect(Unit) {
                val r = Api.kbArticles(token, "internal")
                items = r.body?.optJSONArray("items")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
            }
            items?.forEach { a ->
                Text(
                    optStr(a, "title") ?: "بدون عنوان", color = cyan400, fontSize = 13.sp,
                    modifier = Modifier.clickable { draft = optStr(a, "excerpt") ?: optStr(a, "title").orEmpty(); close() }.padding(vertical = 6.dp),
                )
            } ?: SupportLoading()
        }
    }
}

/** A sheet over the ticket: a scrolling body and a close button. */
@Composable
private fun SupportSheet(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Tapping outside, pressing back and the close button all call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { content() } },
        confirmButton = { TextButton(onClick = onDismiss) { Text("بستن") } },
    )
}

/**
 * What staff may read of a user only with an approved access request of [kind]; without one, the
 * server's message and a button that asks for it.
 */
@Composable
private fun UserPeek(token: String, conversationId: Int, userId: Int, kind: String, flash: MutableState<String?>, content: @Composable (JSONObject) -> Unit) {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf<Api.Result?>(null) }
    // Keyed on kind and userId, so the fetch runs again once the real userId replaces 0.
    LaunchedEffect(kind, userId) { result = if (kind == "chats") Api.supportUserChats(token, userId) else Api.supportViewAs(token, userId) }
    // SupportLoading returns Unit, so this shows the spinner and leaves before any content is
    // drawn.
    val r = result ?: return SupportLoading()
    // A successful reply without a body passes an empty object to content.
    if (r.ok) { content(r.body ?: JSONObject()); return }
    Text(r.error.orEmpty(), color = textSecondary, fontSize = 12.sp)
    Spacer(Modifier.height(10.dp))
    SupportMiniButton("درخواست دسترسی", primary = true) {
        scope.launch {
            // The result is not fetched again after the request, so the error text stays until the
            // sheet is reopened.
            val a = Api.requestAccess(token, userId, kind, "بررسی تیکت", conversationId)
            flash.value = if (a.ok) "درخواست دسترسی فرستاده شد." else a.error
        }
    }
}

@Composable
private fun TicketBubble(m: ChatMessage) {
    // The alignment and fill colour both depend on mine.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (m.mine) Alignment.CenterStart else Alignment.CenterEnd) {
        Text(
            m.text, color = textPrimary, fontSize = 14.sp, lineHeight = 22.sp,
            modifier = Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp)).background(if (m.mine) blue600 else navy800)
                .padding(horizontal = 14.dp, vertical = 9.dp),
        )
    }
}

/** Takes the ticket and its internal note from a reply that carries them; false when it does not. */
internal fun absorb(ticket: MutableState<SupportTicket?>, internalNote: MutableState<String?>, body: JSONObject?): Boolean {
    // Without a "ticket" object the state is left untouched. The note is read from the top level
    // of the reply, not from inside the ticket.
    val o = body?.optJSONObject("ticket") ?: return false
    ticket.value = supportTicketOf(o)
    internalNote.value = optStr(body, "internalNote")
    return true
}

/** The ISO time [hours] from now. */
internal fun supportIsoAfterHours(hours: Int): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(System.currentTimeMillis() + hours * 3_600_000L))

/** Loads the thread anew when [fresh], else only what came after [lastId]. */
internal suspend fun loadMessages(
    token: String, conversationId: Int, lastId: MutableIntState, messages: MutableState<List<ChatMessage>>,
    loadingThread: MutableState<Boolean>, fresh: Boolean,
) {
    // With lastId still 0, an incremental load also sends null and gets the whole thread, which is
    // then merged.
    val r = Api.chatMessages(token, conversationId, if (fresh) null else lastId.intValue.takeIf { it > 0 })
    // Cleared before the body is checked, so the spinner also stops on failure.
    loadingThread.value = false
    // A reply without a messages array leaves both the list and lastId unchanged.
    val arr = r.body?.optJSONArray("messages") ?: return
    val page = (0 until arr.length()).map { ChatMapper.message(arr.getJSONObject(it)) }
    // A fresh load replaces the list; otherwise mergeMessages folds the page in.
    if (fresh) messages.value = page else mergeMessages(messages, page)
    // Taken over the whole list after the merge; for example, ids 3, 7 and 5 give 7, and an empty
    // list gives 0.
    lastId.intValue = messages.value.maxOfOrNull { it.id } ?: 0
}
