/*
 * Draws chat messages, plus the dialogs and sheets opened from a thread. MessageRow wraps one
 * Bubble with a sideways drag that triggers reply and press handlers that open the action menu.
 * Bubble stacks the forwarded mark, a quoted reply, a kind-specific body from MessageBody, a
 * scheduled-send strip, a footer with time and send state, and reactions. Every user action leaves
 * through BubbleCallbacks, which also carries thread-wide state into every bubble: selection, read
 * state, and the poll and scheduled-message busy ids. Each dialog keeps its own remembered state
 * and calls network helpers from a composition-scoped coroutine.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ir.quanevik.app.data.CHAT_UNSUPPORTED_TEXT
import ir.quanevik.app.data.ChatListing
import ir.quanevik.app.data.ChatMapper
import ir.quanevik.app.data.ChatMessage
import ir.quanevik.app.data.ChatPoll
import ir.quanevik.app.data.ChatSeenUser
import ir.quanevik.app.data.Conversation
import ir.quanevik.app.data.SendState
import ir.quanevik.app.data.chatPreviewOf
import ir.quanevik.app.data.chatScamHits
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.BubbleShape
import ir.quanevik.app.ui.components.ChatPropertyCard
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.FormToggle
import ir.quanevik.app.ui.components.QuotedBlock
import ir.quanevik.app.ui.components.SelectChip
import ir.quanevik.app.ui.components.extractPropertySlug
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.components.faGrouped
import ir.quanevik.app.ui.components.formatDuration
import ir.quanevik.app.ui.components.textWithoutPropertyLink
import ir.quanevik.app.ui.theme.blue600
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.navy900
import ir.quanevik.app.ui.theme.navy950
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.warningAmber
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

/** What a bubble can ask of the thread. */
internal data class BubbleCallbacks(
    val onReply: (ChatMessage) -> Unit,
    val onJump: (Int) -> Unit,
    val onVote: (ChatPoll, Int) -> Unit,
    val onClosePoll: (ChatPoll) -> Unit,
    val onVoters: (ChatPoll) -> Unit,
    val onImage: (String) -> Unit,
    val onFile: (String) -> Unit,
    val onMap: (Double, Double) -> Unit,
    val onListing: (String) -> Unit,
    val onFeedback: (Int, Int, Boolean) -> Unit,
    val onCancelScheduled: (ChatMessage) -> Unit,
    val onRetry: (ChatMessage) -> Unit,
    val onMenu: (MenuTarget) -> Unit,
    val peerRead: Boolean,
    val pollBusyId: Int?,
    val cancellingScheduled: Int?,
    val selection: Set<Int>,
)

/**
 * Returns an empty string when GroupTime.epochOf gives null. Hour and minute come from
 * Calendar.getInstance(), so they use the device's default time zone. For example, 9:05 local time
 * is formatted as 09:05 and then passed through fa.
 */
private fun clockOf(at: String?): String {
    val ms = GroupTime.epochOf(at) ?: return ""
    val c = Calendar.getInstance().apply { timeInMillis = ms }
    return fa("%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)))
}

/** One row of the thread: a swipe sideways replies, a long press opens the action menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(r: ChatRow, tail: Boolean, cb: BubbleCallbacks) {
    val m = r.m
    val scope = rememberCoroutineScope()
    // Horizontal offset for this row, starting at 0. resetSwipe animates it back after each drag.
    val swipeX = remember { Animatable(0f) }
    // Refreshed on every placement. The target lambda reads it only when invoked, so the menu gets
    // the bubble's current bounds; these include any swipe offset, because offset comes before
    // this modifier.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    val target = { MenuTarget(m, bounds, tail, r.album) }
    // Absolute alignment keeps own messages on the right and others' on the left whatever the
    // layout direction.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (m.mine) AbsoluteAlignment.CenterRight else AbsoluteAlignment.CenterLeft) {
        // The selection tint is drawn after offset, so it moves with the swipe. A tap opens the
        // menu only while a selection exists; a long press always opens it.
        Box(
            Modifier
                .offset { IntOffset(swipeX.value.roundToInt(), 0) }
                .onGloballyPositioned { bounds = it.boundsInRoot() }
                .background(if (m.id in cb.selection) cyan400.copy(alpha = 0.25f) else Color.Transparent, RoundedCornerShape(20.dp))
                .pointerInput(m.id) {
                    // Keyed on m.id, so the detector restarts if the row's message id changes.
                    // limit is 72dp converted to pixels.
                    val limit = 72.dp.toPx()
                    // Reply fires on release only at 90% of the limit or more, in either
                    // direction, and only for a positive message id. Every end or cancel animates
                    // back to 0. Example: at density 2.5, limit is 180px, so 162px or more
                    // replies.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (abs(swipeX.value) >= limit * 0.9f && m.id > 0) cb.onReply(m)
                            scope.launch { resetSwipe(swipeX) }
                        },
                        onDragCancel = { scope.launch { resetSwipe(swipeX) } },
                    ) { change, dx ->
                        change.consume()
                        // Each drag delta launches a coroutine that snaps to the running sum,
                        // clamped to ±limit. The change is consumed so other handlers do not act
                        // on it.
                        scope.launch { snapSwipe(swipeX, (swipeX.value + dx).coerceIn(-limit, limit)) }
                    }
                }
                .combinedClickable(
                    onClick = { if (cb.selection.isNotEmpty()) cb.onMenu(target()) },
                    onLongClick = { cb.onMenu(target()) },
                ),
        ) { Bubble(m, tail, cb, r.album) }
    }
}

@Composable
internal fun Bubble(m: ChatMessage, tail: Boolean, cb: BubbleCallbacks, album: List<ChatMessage>? = null) {
    val mine = m.mine
    // The tail adds 7dp of padding on its own side: right for own messages, left for others'. The
    // same flag goes to BubbleShape.
    val tailPad = if (tail) 7.dp else 0.dp
    Column(horizontalAlignment = if (mine) AbsoluteAlignment.Right else AbsoluteAlignment.Left) {
        // Width is capped at 290dp. clip comes before background, so the colour takes the bubble's
        // shape.
        Column(
            Modifier.widthIn(max = 290.dp).clip(BubbleShape(mine, tail)).background(if (mine) blue600 else navy800)
                .absolutePadding(left = 12.dp + (if (mine) 0.dp else tailPad), right = 12.dp + (if (mine) tailPad else 0.dp), top = 8.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            if (m.forwarded) Text("هدایت‌شده", color = cyan400, fontSize = 10.sp)
            // The quote shows a preview of the replied message and jumps to its id when tapped.
            m.replyTo?.let { q ->
                QuotedBlock(chatPreviewOf(q), mine, Modifier.clickable { cb.onJump(q.id) }, senderLabel = q.senderName)
            }
            // A deleted message replaces only the body. The scheduled strip, footer and reactions
            // still draw.
            if (m.deleted) Text("پیام حذف‌شده", color = textMuted, fontSize = 13.sp)
            else MessageBody(m, cb, album)
            // Uses the server's scheduledAtText when present; otherwise a Jalali date plus the
            // local clock time.
            m.scheduledAt?.let { at ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "زمان‌بندی‌شده: " + (m.scheduledAtText ?: (GroupTime.jalali(at) + " " + clockOf(at))),
                        color = warningAmber, fontSize = 11.sp, modifier = Modifier.weight(1f, fill = false),
                    )
                    // The cancel link is disabled while this message's id is the one being
                    // cancelled.
                    Text(
                        "لغو ارسال", color = dangerRose, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 8.dp).clickable(enabled = cb.cancellingScheduled != m.id) { cb.onCancelScheduled(m) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (m.pinnedAt != null) Icon(Icons.Rounded.PushPin, "سنجاق‌شده", tint = textMuted, modifier = Modifier.size(11.dp))
                Text(clockOf(m.at), color = textMuted, fontSize = 10.sp)
                // Send state is shown only on own messages.
                if (mine) when (m.sendState) {
                    SendState.SENDING -> Text("در حال ارسال…", color = textMuted, fontSize = 10.sp)
                    SendState.FAILED -> Text(
                        "ارسال نشد · تلاش دوباره", color = dangerRose, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { cb.onRetry(m) },
                    )
                    // Ticks appear only for sent, unscheduled messages. There are two when the
                    // thread's peerRead flag is set or seenCount is above 0 (null counts as 0),
                    // otherwise one.
                    SendState.SENT -> if (m.scheduledAt == null) {
                        Text(if (cb.peerRead || (m.seenCount ?: 0) > 0) "✓✓" else "✓", color = cyan400, fontSize = 10.sp)
                    }
                }
            }
        }
        // Reactions sit under the bubble, outside its clip. The user's own reactions get a
        // highlighted background.
        if (m.reactions.isNotEmpty()) Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            m.reactions.forEach { r ->
                Text(
                    r.emoji + " " + fa(r.count), fontSize = 11.sp, color = textPrimary,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(if (r.mine) cyan400.copy(alpha = 0.35f) else navy800)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
    }
}

@Composable
private fun MessageBody(m: ChatMessage, cb: BubbleCallbacks, album: List<ChatMessage>?) {
    // Kinds that use url disable their tap when it is null, so the !! below only ever meets a
    // non-null value.
    val url = m.attachment
    val ink = if (m.mine) Color.White else textPrimary
    when (m.kind) {
        "text", "system" -> {
            // When the text has a listing link, the link is removed from the text and shown as a
            // card. If nothing else remains, only the card is drawn.
            val slug = extractPropertySlug(m.text)
            val text = if (slug != null) textWithoutPropertyLink(m.text) else m.text
            if (text.isNotEmpty()) Text(text, color = ink, fontSize = 14.sp, lineHeight = 22.sp)
            slug?.let { ChatPropertyCard(it, cb.onListing) }
            // Scam warnings are added only under messages from others, one line per hit.
            if (!m.mine) chatScamHits(m.text).forEach { Text("⚠ " + it.label, color = warningAmber, fontSize = 11.sp) }
        }
        "image" -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            (album ?: listOf(m)).mapNotNull { it.attachment }.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Images are laid out two per row, and entries without an attachment are
                    // dropped. Size is 220dp only for a lone image outside an album; album images
                    // are 120dp. Example: an album of 3 gives a row of two and a row of one, all
                    // at 120dp.
                    pair.forEach { u ->
                        AsyncImage(
                            u, "تصویر", Modifier.size(if (pair.size == 1 && album == null) 220.dp else 120.dp)
                                .clip(RoundedCornerShape(12.dp)).clickable { cb.onImage(u) },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
        "voice" -> Row(verticalAlignment = Alignment.CenterVertically) {
            // playing compares ChatVoicePlayer.playingUrl with this attachment, so the icon
            // follows whatever url that object reports.
            val playing = url != null && ChatVoicePlayer.playingUrl == url
            Icon(
                if (playing) AppIcons.pause else AppIcons.play, if (playing) "توقف" else "پخش", tint = ink,
                modifier = Modifier.size(34.dp).clip(RoundedCornerShape(17.dp)).clickable(enabled = url != null) { ChatVoicePlayer.toggle(url!!, 1f) }.padding(5.dp),
            )
            // The text is read as a duration number, and non-numeric text gives 0. When
            // formatDuration returns empty, the generic voice label is shown instead.
            Text(formatDuration(m.text.toIntOrNull() ?: 0).ifEmpty { "پیام صوتی" }, color = ink, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
        }
        "file" -> Row(
            Modifier.clickable(enabled = url != null) { cb.onFile(url!!) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(AppIcons.doc, null, tint = cyan400, modifier = Modifier.size(30.dp))
            Column(Modifier.padding(start = 8.dp)) {
                Text(m.attachmentName ?: "فایل", color = ink, fontSize = 13.sp, maxLines = 2)
                // The size is divided by 1024 and printed with one decimal under Locale.ROOT, so
                // the decimal separator is a dot before fa is applied. Example: 2560 gives 2.5.
                m.attachmentSize?.let { Text(fa("%.1f".format(Locale.ROOT, it / 1024.0)) + " کیلوبایت", color = textMuted, fontSize = 11.sp) }
            }
        }
        "location" -> Row(
            Modifier.clickable(enabled = m.lat != null && m.lng != null) { cb.onMap(m.lat!!, m.lng!!) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row above is tappable only when both lat and lng are set.
            Icon(AppIcons.mapPin, null, tint = cyan400, modifier = Modifier.size(26.dp))
            Text("موقعیت مکانی · نمایش روی نقشه", color = ink, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
        }
        "listings" -> {
            if (m.text.isNotEmpty()) Text(m.text, color = ink, fontSize = 14.sp, lineHeight = 22.sp)
            // Rating chips appear only on listings sent by others.
            m.listings.forEach { ListingCard(it, !m.mine, cb) }
        }
        "poll" -> m.poll?.let { PollBody(it, cb, ink) } ?: Text(chatPreviewOf(m), color = ink, fontSize = 14.sp)
        else -> Text(CHAT_UNSUPPORTED_TEXT, color = textMuted, fontSize = 13.sp)
    }
}

@Composable
private fun ListingCard(l: ChatListing, canRate: Boolean, cb: BubbleCallbacks) {
    // Only the inner upper column opens the listing. The rating row sits outside that clickable.
    Column(Modifier.width(230.dp).clip(RoundedCornerShape(14.dp)).background(navy950.copy(alpha = 0.55f))) {
        Column(Modifier.clickable { cb.onListing(l.slug) }) {
            AsyncImage(l.cover, null, Modifier.fillMaxWidth().height(110.dp).background(navy800), contentScale = ContentScale.Crop)
            Text(l.title, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, modifier = Modifier.padding(8.dp))
            // A sale price takes precedence. Otherwise deposit and rent, whichever exist, are
            // joined with a dot. With neither, no price line is drawn.
            val price = when {
                l.price != null -> faGrouped(l.price) + " تومان"
                l.deposit != null || l.rent != null -> listOfNotNull(l.deposit?.let { "رهن " + faGrouped(it) }, l.rent?.let { "اجاره " + faGrouped(it) }).joinToString(" · ")
                else -> null
            }
            price?.let { Text(it, color = cyan400, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp)) }
            if (!l.available) Text("این آگهی دیگر در دسترس نیست", color = dangerRose, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 8.dp))
        }
        if (canRate) Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Like sends (id, 1, false) and dislike sends (id, 0, true). Each chip's selected
            // state comes from the listing's current feedback value.
            SelectChip("می‌پسندم", l.feedback == "like") { cb.onFeedback(l.id, 1, false) }
            SelectChip("مناسب نیست", l.feedback == "dislike") { cb.onFeedback(l.id, 0, true) }
        }
    }
}

@Composable
private fun PollBody(p: ChatPoll, cb: BubbleCallbacks, ink: Color) {
    Column(Modifier.width(240.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(p.question, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            (if (p.multi) "چندگزینه‌ای" else "تک‌گزینه‌ای") + (if (p.anonymous) " · بی‌نام" else "") + (if (p.closed) " · بسته شد" else ""),
            color = textMuted, fontSize = 10.sp,
        )
        p.options.forEachIndexed { i, o ->
            val pct = p.percentOf(o)
            // An option can be voted on only while the poll is open and its id is not the busy
            // poll id.
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(navy950.copy(alpha = 0.5f))
                    .clickable(enabled = !p.closed && cb.pollBusyId != p.id) { cb.onVote(p, i) },
            ) {
                // pct is a percentage; divided by 100 it sets the fill width, which
                // matchParentFraction clamps to 0–1. The fill is drawn first in the Box, so the
                // option row sits on top. Example: 45 fills 45% of the width.
                Box(Modifier.matchParentFraction(pct / 100f).background(cyan400.copy(alpha = 0.3f)))
                Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)) {
                    Text((if (o.mine) "✓ " else "") + o.text, color = ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Text(fa(pct) + "٪", color = textMuted, fontSize = 12.sp)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(fa(p.totalVoters) + " رأی‌دهنده", color = textMuted, fontSize = 11.sp)
            // Voter names are offered only for non-anonymous polls whose voters list was sent.
            if (!p.anonymous && p.voters != null) {
                Text("رأی‌دهندگان", color = cyan400, fontSize = 11.sp, modifier = Modifier.clickable { cb.onVoters(p) })
            }
            // The close link shows for users allowed to close an open poll. It is disabled while
            // this poll is busy.
            if (p.canClose && !p.closed) {
                Text("بستن نظرسنجی", color = dangerRose, fontSize = 11.sp, modifier = Modifier.clickable(enabled = cb.pollBusyId != p.id) { cb.onClosePoll(p) })
            }
        }
    }
}

/**
 * Values below 0 or above 1 are clamped before filling the width. The bar's height is fixed at
 * 36dp.
 */
private fun Modifier.matchParentFraction(f: Float) = this.then(Modifier.fillMaxWidth(f.coerceIn(0f, 1f)).height(36.dp))

@Composable
internal fun ForwardDialog(token: String, currentId: Int, message: ChatMessage, onDismiss: () -> Unit, onForwarded: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<Conversation>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on Unit, so the conversation list loads once for the life of this dialog.
    LaunchedEffect(Unit) { loadConversations(token, items, error) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("هدایت پیام به…") },
        text = {
            Column {
                error.value?.let { Text(it, color = dangerRose, fontSize = 12.sp) }
                // The current conversation is excluded. The no-other-chats text needs a finished
                // load (items not null), so it does not appear while loading.
                val list = items.value.orEmpty().filter { it.id != currentId }
                if (items.value != null && list.isEmpty()) Text("گفتگوی دیگری ندارید.", color = textMuted)
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Each row gets the shared busy and error states and onForwarded. The dialog
                    // itself has no confirm button; only cancel.
                    items(list.size, key = { list[it].id }) { i -> ChatForwardDialogItem(list, scope, token, message, onForwarded, busy, error, i) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
    )
}

/**
 * The keys are what reason stores; the labels are what the chips show.
 */
private val REPORT_REASONS = listOf("spam" to "هرزنامه یا تبلیغ", "fraud" to "کلاهبرداری", "abuse" to "توهین یا آزار", "other" to "دلیل دیگر")

@Composable
internal fun ReportDialog(token: String, userId: Int, onDismiss: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // busy is set before the coroutine starts, which disables confirm. submitReport receives both
    // busy and error. Confirm stays enabled even when no reason is picked.
    ChatSheet("گزارش کاربر", "ارسال گزارش", busy.value, onDismiss, onConfirm = {
        busy.value = true
        scope.launch { submitReport(token, userId, onDone, reason, note, busy, error) }
    }) {
        REPORT_REASONS.forEach { (key, label) -> SelectChip(label, reason.value == key, Modifier.fillMaxWidth()) { reason.value = key } }
        FormTextField("توضیح", note.value, { note.value = it }, "اختیاری", singleLine = false)
        error.value?.let { Text(it, color = dangerRose, fontSize = 12.sp) }
    }
}

@Composable
internal fun PollDialog(token: String, conversationId: Int, onDismiss: () -> Unit, onCreated: () -> Unit) {
    val scope = rememberCoroutineScope()
    var question by remember { mutableStateOf("") }
    // Starts with two empty option fields.
    var options by remember { mutableStateOf(listOf("", "")) }
    var multi by remember { mutableStateOf(false) }
    var anonymous by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    ChatSheet("نظرسنجی تازه", "ساختن", busy, onDismiss, onConfirm = {
        busy = true
        scope.launch {
            // The question and options are trimmed, and empty options are dropped, before sending.
            // No count check happens here, so the server's answer decides.
            val r = ChatGroupApi.createPoll(token, conversationId, question.trim(), options.map { it.trim() }.filter { it.isNotEmpty() }, multi, anonymous)
            // busy is cleared before the result is checked, on success and failure alike.
            busy = false
            if (r.ok) onCreated() else error = r.error ?: "نظرسنجی ساخته نشد."
        }
    }) {
        FormTextField("پرسش", question, { question = it }, "پرسش نظرسنجی")
        options.forEachIndexed { i, o ->
            FormTextField(null, o, { v -> options = options.toMutableList().also { it[i] = v } }, "گزینهٔ ${fa(i + 1)}")
        }
        // The add link disappears once there are 10 fields.
        if (options.size < 10) Text("+ گزینهٔ دیگر", color = cyan400, modifier = Modifier.clickable { options = options + "" })
        FormToggle("چند گزینه‌ای", multi) { multi = it }
        FormToggle("بی‌نام", anonymous) { anonymous = it }
        error?.let { Text(it, color = dangerRose, fontSize = 12.sp) }
    }
}

/** A form over the thread, in the screen's own window so its fields share the composer's keyboard. */
@Composable
private fun ChatSheet(title: String, confirm: String, busy: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit, content: @Composable () -> Unit) {
    // A full-size dimmed scrim that dismisses on any tap reaching it.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).pointerInput(Unit) { detectTapGestures { onDismiss() } },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet's empty tap detector takes taps on the sheet, so they never reach the scrim's
        // dismiss. imePadding inside the scroll adds room for the keyboard below the last field.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(navy900)
                .pointerInput(Unit) { detectTapGestures { } }.verticalScroll(rememberScrollState()).imePadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            content()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("انصراف") }
                // Confirm is disabled while busy; cancel always works.
                TextButton(enabled = !busy, onClick = onConfirm) { Text(confirm) }
            }
        }
    }
}

/**
 * Each label is paired with an hour offset from now.
 */
private val SCHEDULE_CHOICES = listOf("یک ساعت دیگر" to 1, "سه ساعت دیگر" to 3, "فردا همین ساعت" to 24)

/** Offers a few send times; [onPick] gets the chosen one as an ISO time in UTC. */
@Composable
internal fun ScheduleDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Locale.US keeps ASCII digits, and the UTC zone matches the literal Z. The formatter is
    // remembered, so one instance serves the dialog.
    val iso = remember { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("ارسال زمان‌دار") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips are never shown as selected. A pick calls only onPick, leaving the caller
                // to close the dialog. Example: 3 hours adds 10,800,000 ms to the current time.
                SCHEDULE_CHOICES.forEach { (label, hours) ->
                    SelectChip(label, false, Modifier.fillMaxWidth()) { onPick(iso.format(Date(System.currentTimeMillis() + hours * 3_600_000L))) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
    )
}

@Composable
internal fun PollVotersDialog(p: ChatPoll, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(p.question) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Voters are grouped by choice index, matched against the option's position. An
                // option with no voters shows a dash, and a null voters list gives dashes for all.
                p.options.forEachIndexed { i, o ->
                    val names = p.voters.orEmpty().filter { it.choice == i }.joinToString("، ") { it.name }
                    Text(o.text + ": " + names.ifEmpty { "—" }, color = textPrimary, fontSize = 13.sp)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("بستن") } },
    )
}

@Composable
internal fun SeenByDialog(token: String, conversationId: Int, messageId: Int, onDismiss: () -> Unit) {
    var users by remember { mutableStateOf<List<ChatSeenUser>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on messageId. users stays null while loading, so neither the list nor the empty text
    // shows until the answer arrives.
    LaunchedEffect(messageId) {
        val r = ChatGroupApi.seenBy(token, conversationId, messageId)
        val arr = r.body?.optJSONArray("items")
        // Entries for which seenUser returns null are dropped. A failed call or a missing array
        // sets error, with a fallback message when the result carries none.
        if (r.ok && arr != null) users = (0 until arr.length()).mapNotNull { ChatMapper.seenUser(arr.getJSONObject(it)) }
        else error = r.error ?: "بارگذاری نشد."
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("دیده‌شده توسط") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                error?.let { Text(it, color = dangerRose) }
                users?.let { list ->
                    if (list.isEmpty()) Text("هنوز کسی این پیام را ندیده است.", color = textMuted)
                    list.forEach { u ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Avatar(u.avatarUrl, u.name, 30.dp)
                            Text(u.name, color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                            // Each time goes through clockOf, so it shows in local time.
                            Text(clockOf(u.at), color = textMuted, fontSize = 11.sp)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("بستن") } },
    )
}
