/*
 * Runs one chat thread in Compose and keeps it in sync with the server. The screen keeps dozens of
 * remembered state holders and passes the holders themselves to loadThread, enqueueText and the
 * action helpers, so those helpers can update them. A long-lived effect loads the thread, pages
 * back to a search target when one is given, then reloads every THREAD_POLL_MS. A second effect,
 * keyed on lastId, sends the read mark. Loaded messages plus the outbox become rows through
 * chatRows and render in a LazyColumn; menu targets open an action overlay, and picker and
 * permission launchers read attachments and upload them.
 */
package ir.quanevik.app.ui.screens

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.automirrored.rounded.Forward
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.CHAT_REACTION_EMOJIS
import ir.quanevik.app.data.ChatMapper
import ir.quanevik.app.data.ChatMessage
import ir.quanevik.app.data.ChatPeer
import ir.quanevik.app.data.ChatPoll
import ir.quanevik.app.data.ChatUserRef
import ir.quanevik.app.data.GroupSender
import ir.quanevik.app.data.PushCore
import ir.quanevik.app.data.SendState
import ir.quanevik.app.data.TicketBadge
import ir.quanevik.app.data.VoiceNote
import ir.quanevik.app.data.chatPreviewOf
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.ChatAction
import ir.quanevik.app.ui.components.ChatBackground
import ir.quanevik.app.ui.components.ImageViewer
import ir.quanevik.app.ui.components.QuickReplyRow
import ir.quanevik.app.ui.components.ReplyBar
import ir.quanevik.app.ui.components.RoleQuickReplies
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.components.lastSeenLabel
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.navy900
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How often an open thread asks for what is new. */
private const val THREAD_POLL_MS = 4_000L

/**
 * One conversation: the messages with their actions (reply, react, pin, forward, report, polls,
 * scheduled sends), the composer with quick replies, voice notes, documents, images and location,
 * and the read mark that clears the list's unread count and the chat notification.
 */
@Composable
fun ChatScreen(
    token: String,
    conversationId: Int,
    peerName: String?,
    peerAvatar: String?,
    peerRole: String?,
    initialDraft: String,
    myRole: String?,
    onBack: () -> Unit,
    onOpenListing: (String) -> Unit,
    jumpTo: Int? = null,
) {
    val context = LocalContext.current
    // Uploads, location sends, scheduled sends and reloads from callbacks launch on this scope, so
    // they are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val name = peerName ?: "گفتگو"
    // Messages loaded from the server; outbox is appended after them when rows are built, so every
    // outbox entry renders below every loaded message.
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val outbox = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    // Its value is the key of the read-mark effect below, so each change made by the helpers it is
    // passed to triggers a new seen check.
    val lastId = remember { mutableIntStateOf(0) }
    val lastActivity = remember { mutableStateOf(0L) }
    // When true, each change in row count animates the list to the last row; older-page loads and
    // jumps clear it, while uploads and new polls set it again.
    val stickToBottom = remember { mutableStateOf(true) }
    val livePeer = remember { mutableStateOf<ChatPeer?>(null) }
    val peerLastSeen = remember { mutableStateOf(0L) }
    val peerRead = remember { mutableStateOf(false) }
    val peerBlocked = remember { mutableStateOf(false) }
    val ticket = remember { mutableStateOf<TicketBadge?>(null) }
    val isGroup = remember { mutableStateOf(false) }
    val groupTitle = remember { mutableStateOf<String?>(null) }
    val groupAvatar = remember { mutableStateOf<String?>(null) }
    val groupMemberCount = remember { mutableStateOf(0) }
    val iAmGroupAdmin = remember { mutableStateOf(false) }
    val groupSenders = remember { mutableStateOf<Map<Int, GroupSender>>(emptyMap()) }
    val typingNow = remember { mutableStateOf<List<ChatUserRef>>(emptyList()) }
    val myMutedUntil = remember { mutableStateOf<String?>(null) }
    val myMutedUntilText = remember { mutableStateOf<String?>(null) }
    val pinnedMessages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val convMuted = remember { mutableStateOf(false) }
    // The unread divider is drawn above the row with this id, but only when that message is not
    // mine.
    val firstUnreadId = remember { mutableStateOf<Int?>(null) }
    // A one-shot scroll target: the rows effect reads it, scrolls, then resets it to null.
    val pendingJumpId = remember { mutableStateOf<Int?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val flash = remember { mutableStateOf<String?>(null) }
    val replyTo = remember { mutableStateOf<ChatMessage?>(null) }
    val viewerAt = remember { mutableStateOf<Int?>(null) }
    val pollVoters = remember { mutableStateOf<ChatPoll?>(null) }
    val seenForMessage = remember { mutableStateOf<Int?>(null) }
    // Null means selection mode is off; any non-null set, even an empty one, replaces the header
    // with SelectionBar and makes menu taps toggle membership instead of opening the overlay.
    val selection = remember { mutableStateOf<Set<Int>?>(null) }
    // Id of the scheduled message whose cancel is in flight; like pollBusyId it is handed to the
    // bubbles through callbacks.
    val cancellingScheduled = remember { mutableStateOf<Int?>(null) }
    val pollBusyId = remember { mutableStateOf<Int?>(null) }
    val menu = remember { mutableStateOf<MenuTarget?>(null) }
    val forwarding = remember { mutableStateOf<ChatMessage?>(null) }
    // The user id to report; while it is non-null ReportDialog is shown.
    var reporting by remember { mutableStateOf<Int?>(null) }
    var creatingPoll by remember { mutableStateOf(false) }
    var scheduling by remember { mutableStateOf(false) }
    var groupInfo by remember { mutableStateOf(false) }
    var attachOpen by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf(false) }
    // A recording still running when the thread is left is dropped, so the microphone is let go.
    DisposableEffect(Unit) { onDispose { if (VoiceNote.isRecording) VoiceNote.cancel() } }
    // Seeded once from initialDraft: remember has no keys, so a later change to the parameter does
    // not replace what the user typed.
    var draft by remember { mutableStateOf(initialDraft) }
    var olderLoading by remember { mutableStateOf(false) }
    var hasMore by remember { mutableStateOf(false) }
    // Remembered so one throttle instance gates the typing signal across every keystroke and
    // recomposition.
    val throttle = remember { ChatTypingThrottle() }
    val listState = rememberLazyListState()

    // The result is nullable and JSON-like; the first load reads hasMore from it, and the poll
    // loop discards it.
    suspend fun reload() = loadThread(
        token, conversationId, lastId, messages, livePeer, peerLastSeen, peerRead, peerBlocked, ticket, isGroup,
        groupTitle, groupAvatar, groupMemberCount, iAmGroupAdmin, groupSenders, typingNow, myMutedUntil,
        myMutedUntilText, pinnedMessages, convMuted, firstUnreadId, pendingJumpId, error, loading,
    )

    // replyTo.value is read at call time, so the reply target at the moment of sending travels
    // with the text.
    fun send(text: String) = enqueueText(
        scope, stickToBottom, outbox, token, conversationId, lastActivity, lastId, messages, livePeer, peerLastSeen,
        peerRead, peerBlocked, ticket, isGroup, name, groupTitle, groupAvatar, groupMemberCount, iAmGroupAdmin,
        groupSenders, typingNow, myMutedUntil, myMutedUntilText, pinnedMessages, convMuted, firstUnreadId,
        pendingJumpId, error, loading, text, replyTo.value,
    )

    // On success the response body goes to replaceMessage and the list sticks to the bottom again;
    // on failure the server's error, or a fallback text, fills the error banner.
    fun upload(kind: String, bytes: ByteArray, fileName: String, mime: String, duration: Int? = null) {
        scope.launch {
            val r = Api.sendChatFile(token, conversationId, kind, bytes, fileName, mime, duration)
            if (r.ok) { replaceMessage(messages, r.body); stickToBottom.value = true } else error.value = r.error ?: "فایل فرستاده نشد."
        }
    }

    // Keyed on conversationId, so switching conversations cancels the old poll loop and starts
    // over. The notification is cleared before the first load, and the read-mark effect clears it
    // again once a mark is sent.
    LaunchedEffect(conversationId) {
        PushCore.clearChatNotification(context, conversationId)
        hasMore = reload()?.optBoolean("hasMore") == true
        // A search hit older than the newest page: older pages come in until it is loaded.
        while (jumpTo != null && hasMore && messages.value.none { it.id == jumpTo }) {
            val r = Api.chatMessages(token, conversationId, null, before = messages.value.firstOrNull { it.id > 0 }?.id)
            val arr = r.body?.optJSONArray("messages") ?: break
            mergeMessages(messages, (0 until arr.length()).map { ChatMapper.message(arr.getJSONObject(it)) })
            hasMore = r.body?.optBoolean("hasMore") == true
        }
        // Clearing stickToBottom keeps the row-count change from animating to the newest row
        // before the jump target is applied.
        if (jumpTo != null) {
            stickToBottom.value = false
            pendingJumpId.value = jumpTo
        }
        // Reloads every 4 s until the effect is cancelled; hasMore is never updated here, only by
        // the first load and by older-page fetches.
        while (true) {
            delay(THREAD_POLL_MS)
            reload()
        }
    }
    // Read mark: everything loaded from the other side counts as seen.
    var markedUpTo by remember { mutableIntStateOf(0) }
    // Runs on every lastId change. newest is the last message in the list that is not mine, and
    // with none the effect stops. markedUpTo advances only when the request succeeds, so a failed
    // mark is sent again on the next lastId change. Example: markedUpTo 40, newest 42 → mark 42
    // and store 42; a later poll that changes lastId with a new message of mine still finds 42 and
    // returns early.
    LaunchedEffect(lastId.intValue) {
        val newest = messages.value.lastOrNull { !it.mine }?.id ?: return@LaunchedEffect
        if (newest <= markedUpTo) return@LaunchedEffect
        if (Api.markChatSeen(token, conversationId, newest).ok) markedUpTo = newest
        PushCore.clearChatNotification(context, conversationId)
    }
    // Banners clear themselves: flash after 3.5 s and error after 5 s; a new value restarts the
    // effect and so restarts its timer.
    LaunchedEffect(flash.value) { if (flash.value != null) { delay(3500); flash.value = null } }
    LaunchedEffect(error.value) { if (error.value != null) { delay(5000); error.value = null } }

    // Recomputed only when either list instance changes, not on every recomposition.
    val rows = remember(messages.value, outbox.value) { chatRows(messages.value + outbox.value) }
    // A callable taking a message id, shared by the bubbles and the pinned-message bar.
    val jump = ChatThreadJumpToMessage(rows, scope, listState, flash)
    // Keyed on row count and the pending target, so newly loaded rows and a new jump target both
    // re-run it. A pending target wins and snaps without animation; otherwise, with stickToBottom
    // on, it animates to the newest row. Example: 30 rows and a target id not loaded → index -1 →
    // scrollToItem(29).
    LaunchedEffect(rows.size, pendingJumpId.value) {
        val target = pendingJumpId.value
        val index = rows.indexOfFirst { it.m.id == target }
        if (target != null) {
            // The first unread message, or the newest when it is not on the loaded page.
            pendingJumpId.value = null
            if (rows.isNotEmpty()) listState.scrollToItem(if (index >= 0) index else rows.lastIndex)
        } else if (stickToBottom.value && rows.isNotEmpty()) listState.animateScrollToItem(rows.lastIndex)
    }
    // Older pages come in when the top of the thread shows.
    val atTop = listState.firstVisibleItemIndex == 0 && rows.isNotEmpty()
    // atTop is read from listState during composition, so scrolling to the first item flips the
    // key. olderLoading blocks an overlapping fetch, and stickToBottom is cleared so the added
    // rows do not send the list back to the bottom. On failure nothing merges and hasMore keeps
    // its value, so a retry waits until atTop or hasMore changes.
    LaunchedEffect(atTop, hasMore) {
        if (!atTop || !hasMore || olderLoading) return@LaunchedEffect
        olderLoading = true
        stickToBottom.value = false
        val r = Api.chatMessages(token, conversationId, null, before = messages.value.firstOrNull { it.id > 0 }?.id)
        val arr = r.body?.optJSONArray("messages")
        if (r.ok && arr != null) {
            mergeMessages(messages, (0 until arr.length()).map { ChatMapper.message(arr.getJSONObject(it)) })
            hasMore = r.body?.optBoolean("hasMore") == true
        }
        olderLoading = false
    }

    // Recording starts only from this callback, so every mic tap goes through the permission
    // request first. recording takes VoiceNote.start's result, so a failed start leaves the
    // recording controls hidden.
    val recordPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) error.value = "برای پیام صوتی، اجازهٔ میکروفون لازم است."
        else {
            // A voice note still playing aloud would be recorded into the reply.
            ChatVoicePlayer.stopAndRemember()
            recording = VoiceNote.start(context).also { if (!it) error.value = "ضبط صدا شروع نشد." }
        }
    }
    // Reached only when the permission was missing at tap time; the menu item sends directly when
    // it is already granted.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) sendMyLocation(context, token, conversationId, scope, messages, error)
        else error.value = "برای فرستادن موقعیت، اجازهٔ مکان لازم است."
    }
    // readChatDocument decides acceptance: Ready uploads as kind file, Rejected shows its message,
    // and a cancelled picker (null uri) does nothing.
    val pickDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) when (val d = readChatDocument(context, uri)) {
            is ChatDocument.Ready -> upload("file", d.bytes, d.filename, d.mime)
            is ChatDocument.Rejected -> error.value = d.message
        }
    }
    // Reads the whole image into memory; a read exception becomes null through runCatching. The
    // name sent is always image.jpg, while the MIME type comes from the resolver, falling back to
    // image/jpeg.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { u -> runCatching { context.contentResolver.openInputStream(u)?.use { it.readBytes() } }.getOrNull() }
        if (uri != null && bytes != null) upload("image", bytes, "image.jpg", context.contentResolver.getType(uri) ?: "image/jpeg")
        else if (uri != null) error.value = "تصویر خوانده نشد."
    }

    // Image URLs across all rows, album members included, in display order; viewerAt is used as a
    // position in this list when ImageViewer opens.
    val imageUrls = rows.flatMap { r -> (r.album ?: listOf(r.m)).filter { it.kind == "image" }.mapNotNull { it.attachment } }
    // Rebuilt on every recomposition. peerRead, pollBusyId, cancellingScheduled and selection are
    // plain value snapshots, so bubbles see their changes only after the next recomposition.
    val callbacks = BubbleCallbacks(
        onReply = { ReplyToMessageAction(it, replyTo)() },
        onJump = jump,
        onVote = VotePollAction(scope, pollBusyId, token, conversationId, messages, error),
        onClosePoll = ClosePollAction(scope, pollBusyId, token, conversationId, messages, flash, error),
        onVoters = ShowPollVotersAction(pollVoters),
        onImage = ImageViewerAction(imageUrls, viewerAt),
        onFile = OpenFileAction(context, error),
        onMap = OpenMapAction(context),
        onListing = onOpenListing,
        onFeedback = SendListingFeedbackAction(scope, messages, token, error),
        onCancelScheduled = { CancelScheduledAction(it, scope, cancellingScheduled, token, conversationId, messages, flash, error)() },
        onRetry = {
            RetryTextMessageAction(it, outbox, scope, stickToBottom, token, conversationId, lastActivity, lastId, messages, livePeer, peerLastSeen, peerRead, peerBlocked, ticket, isGroup, name, groupTitle, groupAvatar, groupMemberCount, iAmGroupAdmin, groupSenders, typingNow, myMutedUntil, myMutedUntilText, pinnedMessages, convMuted, firstUnreadId, pendingJumpId, error, loading)()
        },
        onMenu = { if (selection.value != null) ToggleSelectionAction(it.message, selection)() else menu.value = it },
        peerRead = peerRead.value,
        pollBusyId = pollBusyId.value,
        cancellingScheduled = cancellingScheduled.value,
        selection = selection.value.orEmpty(),
    )

    ChatBackground(Modifier.fillMaxSize()) {
        // imePadding lifts the whole column, composer included, above the on-screen keyboard.
        Column(Modifier.fillMaxSize().imePadding()) {
            val selected = selection.value
            if (selected != null) {
                // Copies text from messages only, not the outbox, in list order joined by newlines
                // rather than in the order tapped; copying also ends selection mode.
                SelectionBar(selected.size, onCopy = {
                    val text = messages.value.filter { it.id in selected }.joinToString("\n") { it.text }
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("chat", text))
                    selection.value = null
                    flash.value = "متن پیام‌ها کپی شد."
                }, onCancel = { selection.value = null })
            } else {
                // Typing takes priority, then the group member count, then last seen; a last-seen
                // value of 0 is passed as null.
                val subtitle = when {
                    typingNow.value.isNotEmpty() -> "در حال نوشتن…"
                    isGroup.value -> "${fa(groupMemberCount.value)} عضو"
                    else -> lastSeenLabel(peerLastSeen.value.takeIf { it > 0 })
                }
                // The title prefers the group title, then the live peer name, then the name passed
                // in, and the avatar follows the same order. The report flag shows only once the
                // live peer has an id.
                ThreadHeader(
                    groupTitle.value ?: livePeer.value?.name ?: name, groupAvatar.value ?: livePeer.value?.avatar ?: peerAvatar, subtitle, onBack,
                    onInfo = if (isGroup.value) ({ groupInfo = true }) else null,
                    onReport = livePeer.value?.id?.let { id -> { reporting = id } },
                )
            }
            // Only the last entry of pinnedMessages is shown, and tapping it jumps to that
            // message.
            pinnedMessages.value.lastOrNull()?.let { p ->
                Row(
                    Modifier.fillMaxWidth().background(navy900.copy(alpha = 0.9f)).clickable { jump(p.id) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.PushPin, null, tint = cyan400, modifier = Modifier.size(16.dp))
                    Text(
                        "پیام سنجاق‌شده: " + chatPreviewOf(p), color = textPrimary, fontSize = 12.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are keyed by their first message id, so ids have to be unique across
                // messages and outbox together.
                itemsIndexed(rows, key = { _, r -> r.m.id }) { i, r ->
                    if (r.m.id == firstUnreadId.value && !r.m.mine) {
                        Text(
                            "پیام‌های خوانده‌نشده", color = cyan400, fontSize = 11.sp,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), textAlign = TextAlign.Center,
                        )
                    }
                    // tail is true on the last bubble of a run by one side: when the next row is
                    // from the other side, or when there is no next row.
                    val next = rows.getOrNull(i + 1)
                    MessageRow(r, tail = next == null || next.m.mine != r.m.mine, callbacks)
                }
            }
            error.value?.let {
                Text(it, color = Color.White, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().background(dangerRose).padding(10.dp))
            }
            flash.value?.let {
                Text(it, color = textPrimary, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().background(navy800).padding(10.dp))
            }
            replyTo.value?.let { m -> ReplyBar(chatPreviewOf(m), m.mine, onCancel = { replyTo.value = null }) }
            // Quick replies show only with a blank draft, no recording in progress and the thread
            // not blocked.
            if (draft.isBlank() && !recording && !peerBlocked.value) {
                // Keyed on the two role parameters only, so when peerRole is null, a live peer
                // role that arrives later does not reload the list.
                val replies = remember(myRole, peerRole) { RoleQuickReplies.load(context, myRole, peerRole ?: livePeer.value?.role) }
                QuickReplyRow(replies, onPick = { draft = it }, modifier = Modifier.padding(vertical = 6.dp))
            }
            // A blocked thread replaces the whole composer row with a notice.
            if (peerBlocked.value) {
                Text("امکان فرستادن پیام در این گفتگو نیست.", color = textMuted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(16.dp))
            } else Row(
                Modifier.fillMaxWidth().background(navy900).navigationBarsPadding().padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box {
                    Icon(
                        AppIcons.plus, "پیوست", tint = cyan400,
                        modifier = Modifier.clip(CircleShape).clickable { attachOpen = true }.padding(10.dp),
                    )
                    DropdownMenu(attachOpen, onDismissRequest = { attachOpen = false }) {
                        DropdownMenuItem(text = { Text("تصویر") }, onClick = { attachOpen = false; pickImage.launch("image/*") })
                        DropdownMenuItem(text = { Text("سند") }, onClick = { attachOpen = false; pickDocument.launch(CHAT_DOC_MIME_TYPES) })
                        DropdownMenuItem(text = { Text("موقعیت مکانی") }, onClick = {
                            attachOpen = false
                            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                sendMyLocation(context, token, conversationId, scope, messages, error)
                            } else locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        })
                        DropdownMenuItem(text = { Text("نظرسنجی") }, onClick = { attachOpen = false; creatingPoll = true })
                    }
                }
                // While recording, the text field gives way to a label and a cancel link that
                // discards the recording. Otherwise the field updates draft and sends a typing
                // signal only for non-blank text, and only when the throttle allows it.
                if (recording) {
                    Text("در حال ضبط…", color = dangerRose, fontSize = 14.sp, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                    Text("لغو", color = textMuted, fontSize = 13.sp, modifier = Modifier.clickable { VoiceNote.cancel(); recording = false }.padding(10.dp))
                } else TextField(
                    value = draft,
                    onValueChange = {
                        draft = it
                        if (it.isNotBlank() && throttle.shouldSend()) scope.launch { sendTyping(token, conversationId) }
                    },
                    placeholder = { Text("پیام…", color = textMuted) },
                    modifier = Modifier.weight(1f),
                    maxLines = 5,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
                // The trailing controls depend on state: stop while recording, mic when the draft
                // is blank, otherwise schedule and send.
                when {
                    recording -> Icon(
                        Icons.Rounded.Stop, "پایان ضبط", tint = dangerRose,
                        modifier = Modifier.clip(CircleShape).clickable {
                            // recording is cleared before stopping. A null result is treated as
                            // too short and nothing uploads; the duration sent is
                            // VoiceNote.lastDurationSeconds, read after stop.
                            recording = false
                            val bytes = VoiceNote.stop()
                            if (bytes == null) error.value = "پیام صوتی خیلی کوتاه بود."
                            else upload("voice", bytes, "voice.m4a", "audio/mp4", VoiceNote.lastDurationSeconds)
                        }.padding(10.dp),
                    )
                    draft.isBlank() -> Icon(
                        Icons.Rounded.Mic, "پیام صوتی", tint = cyan400,
                        modifier = Modifier.clip(CircleShape).clickable { recordPermission.launch(Manifest.permission.RECORD_AUDIO) }.padding(10.dp),
                    )
                    else -> {
                        Icon(
                            AppIcons.clock, "ارسال زمان‌دار", tint = textMuted,
                            modifier = Modifier.clip(CircleShape).clickable { scheduling = true }.padding(10.dp),
                        )
                        Icon(
                            Icons.AutoMirrored.Rounded.Send, "ارسال", tint = cyan400,
                            modifier = Modifier.clip(CircleShape).clickable {
                                // The draft is trimmed before sending, and it and the reply target
                                // are cleared as soon as send returns.
                                send(draft.trim())
                                draft = ""
                                replyTo.value = null
                            }.padding(10.dp),
                        )
                    }
                }
            }
        }

        menu.value?.let { t ->
            val m = t.message
            // A failed send offers only retry, and any other negative id gets no actions. Other
            // messages get reply, forward, pin toggle and select, plus copy for text, seen-by for
            // my own messages and report for others.
            val actions = if (m.sendState == SendState.FAILED) listOf(ChatAction("تلاش دوباره", Icons.Rounded.Refresh) { callbacks.onRetry(m) })
            else if (m.id < 0) emptyList()
            else listOfNotNull(
                ChatAction("پاسخ", Icons.AutoMirrored.Rounded.Reply) { callbacks.onReply(m) },
                ChatAction("کپی متن", AppIcons.copy) {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("chat", m.text))
                }.takeIf { m.kind == "text" },
                ChatAction("هدایت", Icons.AutoMirrored.Rounded.Forward) { forwarding.value = m },
                ChatAction(if (m.pinnedAt == null) "سنجاق" else "برداشتن سنجاق", Icons.Rounded.PushPin) {
                    ChatThreadTogglePin(scope, token, conversationId, messages, pinnedMessages, flash, error)(m)
                },
                ChatAction("دیده‌شده توسط", Icons.Rounded.Visibility) { SeenForMessageAction(m, seenForMessage)() }.takeIf { m.mine },
                ChatAction("انتخاب", AppIcons.check) { ToggleSelectionAction(m, selection)() },
                ChatAction("گزارش", Icons.Rounded.Flag, danger = true) { reporting = m.senderId ?: livePeer.value?.id }.takeIf { !m.mine },
            )
            // Reactions are offered only for positive ids, and myEmoji is the first reaction
            // marked mine. The bubble inside the overlay gets a no-op onMenu, so tapping it there
            // does not open the menu again.
            ChatMessageActionOverlay(
                anchor = t.bounds,
                mine = m.mine,
                reactions = if (m.id > 0) CHAT_REACTION_EMOJIS else emptyList(),
                myEmoji = m.reactions.firstOrNull { it.mine }?.emoji,
                actions = actions,
                onReact = { ChatThreadReact(scope, messages, token, conversationId, error)(m, it) },
                onDismiss = { menu.value = null },
            ) { Bubble(m, t.tail, callbacks.copy(onMenu = {})) }
        }
        // ReportDialog gets only the user id; on success it closes and a confirmation flash shows.
        reporting?.let { userId ->
            ReportDialog(token, userId, onDismiss = { reporting = null }) {
                reporting = null
                flash.value = "گزارش شما فرستاده شد."
            }
        }
        // After a poll is created the thread reloads at once rather than waiting for the next poll
        // tick, and the list sticks to the bottom.
        if (creatingPoll) PollDialog(token, conversationId, onDismiss = { creatingPoll = false }) {
            creatingPoll = false
            stickToBottom.value = true
            scope.launch { reload() }
        }
        // convMuted is passed as the holder itself so the sheet can change it; a rename updates
        // the header title directly.
        if (groupInfo) GroupInfoSheet(
            token, conversationId, groupTitle.value ?: name, iAmGroupAdmin.value, convMuted,
            onRenamed = { groupTitle.value = it }, onBack = { groupInfo = false },
        )
    }

    // These dialogs sit outside ChatBackground, at the screen's top level.
    forwarding.value?.let { m ->
        ForwardDialog(token, conversationId, m, onDismiss = { forwarding.value = null }) {
            forwarding.value = null
            flash.value = "پیام هدایت شد."
        }
    }
    // Text and the reply id are captured before launch. Draft and reply target clear only on
    // success, so a failed schedule keeps the text for another try.
    if (scheduling) ScheduleDialog(onDismiss = { scheduling = false }) { at ->
        scheduling = false
        val text = draft.trim()
        val reply = replyTo.value?.id
        scope.launch {
            val r = ChatGroupApi.sendScheduledText(token, conversationId, text, reply, at)
            if (r.ok) {
                draft = ""
                replyTo.value = null
                replaceMessage(messages, r.body)
                flash.value = "پیام در زمان تعیین‌شده فرستاده می‌شود."
            } else error.value = r.error ?: "زمان‌بندی پیام انجام نشد."
        }
    }
    // Each dialog is open while its state is non-null, and closing it sets the state back to null.
    pollVoters.value?.let { PollVotersDialog(it) { pollVoters.value = null } }
    seenForMessage.value?.let { SeenByDialog(token, conversationId, it) { seenForMessage.value = null } }
    viewerAt.value?.let { ImageViewer(imageUrls, it) { viewerAt.value = null } }
}

/** Messages in order, with runs of images that share a group key folded into one album row. */
internal fun chatRows(all: List<ChatMessage>): List<ChatRow> {
    // Builds rows in one pass, merging each image into the row before it when possible.
    val out = mutableListOf<ChatRow>()
    for (m in all) {
        val prev = out.lastOrNull()
        // An image joins the previous row only when both are images with the same non-null
        // groupKey. The check uses prev.m, the row's first message, whose key every album member
        // shares. Example: images A and B (key k), text C, image D (key k) → rows [A+B], [C], [D];
        // C breaks the run.
        if (m.kind == "image" && m.groupKey != null && prev != null && prev.m.groupKey == m.groupKey && prev.m.kind == "image") {
            // The row keeps its first message as m, so its LazyColumn key stays that message's id
            // as the album grows.
            out[out.lastIndex] = prev.copy(album = (prev.album ?: listOf(prev.m)) + m)
        } else out += ChatRow(m, null)
    }
    return out
}

/** Sends the device's last known position, when the system has one. */
private fun sendMyLocation(
    context: Context, token: String, conversationId: Int, scope: CoroutineScope,
    messages: MutableState<List<ChatMessage>>, error: MutableState<String?>,
) {
    // Uses only cached fixes: the newest last-known location among enabled providers, compared by
    // fix time. No new location request is made, so a device with no cached fix gets the error.
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val location = try {
        lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (e: SecurityException) {
        null
    }
    if (location == null) {
        error.value = "موقعیت فعلی شما در دسترس نیست."
        return
    }
    // Only the network send is launched; the provider lookup above runs on the caller's thread.
    scope.launch {
        val r = Api.sendChatLocation(token, conversationId, location.latitude, location.longitude)
        if (r.ok) replaceMessage(messages, r.body) else error.value = r.error ?: "موقعیت فرستاده نشد."
    }
}

/**
 * The title column is clickable only when onInfo is given, and the flag only appears when onReport
 * is given.
 */
@Composable
private fun ThreadHeader(title: String, avatar: String?, subtitle: String?, onBack: () -> Unit, onInfo: (() -> Unit)?, onReport: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().background(navy900.copy(alpha = 0.95f)).statusBarsPadding().padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack, "بازگشت", tint = textPrimary,
            modifier = Modifier.clip(CircleShape).clickable(onClick = onBack).padding(8.dp),
        )
        Avatar(avatar, title, 38.dp)
        // then adds clickable only when there is an info action, so a one-to-one header title does
        // nothing on tap.
        Column(Modifier.weight(1f).then(if (onInfo != null) Modifier.clickable(onClick = onInfo) else Modifier).padding(horizontal = 10.dp)) {
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            subtitle?.let { Text(it, color = cyan400, fontSize = 11.sp) }
        }
        if (onReport != null) Icon(
            Icons.Rounded.Flag, "گزارش کاربر", tint = textMuted,
            modifier = Modifier.clip(CircleShape).clickable(onClick = onReport).padding(8.dp),
        )
    }
}

/**
 * Shows the selected count formatted by fa, with copy and cancel as plain clickable text.
 */
@Composable
private fun SelectionBar(count: Int, onCopy: () -> Unit, onCancel: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(navy800).statusBarsPadding().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("${fa(count)} پیام انتخاب شد", color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text("کپی", color = cyan400, fontSize = 14.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onCopy).padding(8.dp))
        Text("لغو", color = textMuted, fontSize = 14.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onCancel).padding(8.dp))
    }
}
