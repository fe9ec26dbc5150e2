/*
 * Holds the chat thread screen's state changes as top-level functions that receive the screen's
 * Compose state holders and write their results back into them. loadThread fetches the newest page
 * from Api and fills the peer, group, pinned, typing and mute state, then merges the page into the
 * message list by id. Each message action launches a coroutine on the given scope and calls Api or
 * ChatGroupApi; on success it folds the returned message in through replaceMessage, and on failure
 * it sets error or flash. enqueueText keeps a separate outbox of negative-id pending messages
 * beside the server list and reloads the thread after a successful send.
 */
package ir.quanevik.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.ChatMapper
import ir.quanevik.app.data.ChatMessage
import ir.quanevik.app.data.ChatPeer
import ir.quanevik.app.data.ChatPoll
import ir.quanevik.app.data.ChatUserRef
import ir.quanevik.app.data.GroupSender
import ir.quanevik.app.data.ReplyQuote
import ir.quanevik.app.data.SendState
import ir.quanevik.app.data.TicketBadge
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// The chat thread's state changes: loading, the outbox, and each action on a message.

private fun JSONArray?.messages(): List<ChatMessage> =
    (0 until (this?.length() ?: 0)).map { ChatMapper.message(this!!.getJSONObject(it)) }

/** Puts [fresh] into [messages] in place of the same ids, keeping the thread in id order. */
internal fun mergeMessages(messages: MutableState<List<ChatMessage>>, fresh: List<ChatMessage>) {
    // The map is keyed by id, so a fresh message overwrites the old one with its id and a new id
    // is added; nothing is ever removed. For example, ids [3, 5] merged with fresh [4, 5'] give
    // [3, 4, 5'].
    val byId = messages.value.associateBy { it.id }.toMutableMap()
    fresh.forEach { byId[it.id] = it }
    messages.value = byId.values.sortedBy { it.id }
}

internal fun replaceMessage(messages: MutableState<List<ChatMessage>>, body: JSONObject?) {
    // A null body, or one without a "message" object, leaves the list untouched.
    body?.optJSONObject("message")?.let { mergeMessages(messages, listOf(ChatMapper.message(it))) }
}

/**
 * Loads the newest page of the thread and what the screen shows around it; the first load also
 * finds the first unread message and asks the list to jump there. Returns the page, null on failure.
 */
internal suspend fun loadThread(
    token: String, conversationId: Int, lastId: MutableIntState, messages: MutableState<List<ChatMessage>>,
    livePeer: MutableState<ChatPeer?>, peerLastSeen: MutableState<Long>, peerRead: MutableState<Boolean>,
    peerBlocked: MutableState<Boolean>, ticket: MutableState<TicketBadge?>, isGroup: MutableState<Boolean>,
    groupTitle: MutableState<String?>, groupAvatar: MutableState<String?>, groupMemberCount: MutableState<Int>,
    iAmGroupAdmin: MutableState<Boolean>, groupSenders: MutableState<Map<Int, GroupSender>>,
    typingNow: MutableState<List<ChatUserRef>>, myMutedUntil: MutableState<String?>, myMutedUntilText: MutableState<String?>,
    pinnedMessages: MutableState<List<ChatMessage>>, convMuted: MutableState<Boolean>, firstUnreadId: MutableState<Int?>,
    pendingJumpId: MutableState<Int?>, error: MutableState<String?>, loading: MutableState<Boolean>,
): JSONObject? {
    val r = Api.chatMessages(token, conversationId, null)
    // Loading is cleared before the outcome is checked, so the spinner stops on failure as well as
    // on success.
    loading.value = false
    val b = r.body
    if (!r.ok || b == null) {
        // The fixed message is used only when the response carries no error text.
        error.value = r.error ?: "پیام‌ها بارگذاری نشد."
        return null
    }
    val peer = b.optJSONObject("peer")?.let(ChatMapper::peer)
    livePeer.value = peer
    // Set to 0 when there is no peer or epochOf gives null for its last-seen time.
    peerLastSeen.value = GroupTime.epochOf(peer?.lastSeenAt) ?: 0L
    peerRead.value = b.optBoolean("peerRead")
    // The peer counts as blocked if either the peer object or the top-level flag says so.
    peerBlocked.value = peer?.blocked == true || b.optBoolean("peerBlocked")
    // The badge is kept only for a support ticket; any other conversation gets null.
    ticket.value = ChatMapper.ticketBadge(b).takeIf { it.isSupportTicket }
    isGroup.value = b.optBoolean("isGroup")
    groupTitle.value = b.optStr("title")
    groupAvatar.value = b.optStr("avatar")
    groupMemberCount.value = b.optInt("memberCount")
    iAmGroupAdmin.value = b.optBoolean("iAmAdmin")
    groupSenders.value = ChatMapper.senders(b.optJSONObject("senders"))
    val typing = b.optJSONArray("typing")
    // Typing entries for which userRef returns null are dropped.
    typingNow.value = (0 until (typing?.length() ?: 0)).mapNotNull { ChatMapper.userRef(typing!!.getJSONObject(it)) }
    myMutedUntil.value = b.optStr("myMutedUntil")
    myMutedUntilText.value = b.optStr("myMutedUntilText")
    pinnedMessages.value = b.optJSONArray("pinned").messages()
    convMuted.value = b.optBoolean("muted")
    val fresh = b.optJSONArray("messages").messages()
    // lastId is 0 only before any page has merged, so only the first load sets the unread marker
    // and the pending jump, and later reloads keep the user's place.
    if (lastId.intValue == 0) b.optIntOrNull("firstUnreadId")?.let { firstUnreadId.value = it; pendingJumpId.value = it }
    mergeMessages(messages, fresh)
    // lastId only grows. With lastId 40 and a page whose highest id is 37 it stays 40, and an
    // empty page leaves it unchanged.
    lastId.intValue = maxOf(lastId.intValue, fresh.maxOfOrNull { it.id } ?: 0)
    return b
}

internal fun getOutbox(outbox: MutableState<List<ChatMessage>>): List<ChatMessage> = outbox.value

internal fun setOutbox(outbox: MutableState<List<ChatMessage>>, value: List<ChatMessage>) {
    outbox.value = value
}

/**
 * Puts [text] in the outbox as sending and sends it; on success the outbox copy goes and the
 * thread reloads, on failure it stays marked failed for a retry.
 */
internal fun enqueueText(
    scope: CoroutineScope, stickToBottom: MutableState<Boolean>, outbox: MutableState<List<ChatMessage>>,
    token: String, conversationId: Int, lastActivity: MutableState<Long>, lastId: MutableIntState,
    messages: MutableState<List<ChatMessage>>, livePeer: MutableState<ChatPeer?>, peerLastSeen: MutableState<Long>,
    peerRead: MutableState<Boolean>, peerBlocked: MutableState<Boolean>, ticket: MutableState<TicketBadge?>,
    isGroup: MutableState<Boolean>, peerName: String, groupTitle: MutableState<String?>, groupAvatar: MutableState<String?>,
    groupMemberCount: MutableState<Int>, iAmGroupAdmin: MutableState<Boolean>, groupSenders: MutableState<Map<Int, GroupSender>>,
    typingNow: MutableState<List<ChatUserRef>>, myMutedUntil: MutableState<String?>, myMutedUntilText: MutableState<String?>,
    pinnedMessages: MutableState<List<ChatMessage>>, convMuted: MutableState<Boolean>, firstUnreadId: MutableState<Int?>,
    pendingJumpId: MutableState<Int?>, error: MutableState<String?>, loading: MutableState<Boolean>,
    text: String, replyTo: ChatMessage?,
) {
    // Outbox entries take negative ids, so they never meet a server id.
    val localId = -((getOutbox(outbox).maxOfOrNull { -it.id } ?: 0) + 1)
    // The replied message's fields are copied into a quote so the pending bubble can show it
    // before the server answers.
    val quote = replyTo?.let { ReplyQuote(it.id, it.mine, it.kind, it.text, it.senderId) }
    // localId, computed just above, is -3 when the outbox holds -1 and -2, and -1 when the outbox
    // is empty. The entry is appended in the SENDING state.
    setOutbox(outbox, getOutbox(outbox) + ChatMessage(localId, true, kind = "text", text = text, attachment = null, at = null, replyTo = quote, sendState = SendState.SENDING))
    // Asks the list to stay pinned to the bottom so the new bubble stays in view.
    stickToBottom.value = true
    lastActivity.value = System.currentTimeMillis()
    scope.launch {
        val r = Api.sendChatMessage(token, conversationId, text, replyTo?.id)
        if (r.ok) {
            // The server's copy is merged into the thread before the outbox copy is filtered out.
            replaceMessage(messages, r.body)
            setOutbox(outbox, getOutbox(outbox).filter { it.id != localId })
            // The full reload refreshes the read, typing and peer state that the send response
            // alone does not carry.
            loadThread(token, conversationId, lastId, messages, livePeer, peerLastSeen, peerRead, peerBlocked, ticket, isGroup, groupTitle, groupAvatar, groupMemberCount, iAmGroupAdmin, groupSenders, typingNow, myMutedUntil, myMutedUntilText, pinnedMessages, convMuted, firstUnreadId, pendingJumpId, error, loading)
        } else {
            // Only the log records the failure; the user sees it through the FAILED state set
            // next.
            Log.w("ChatScreen", "send to $peerName failed: ${r.code} ${r.error}")
            // Only the entry with this send's localId changes; the other pending sends keep their
            // own states.
            setOutbox(outbox, getOutbox(outbox).map { if (it.id == localId) it.copy(sendState = SendState.FAILED) else it })
        }
    }
}

internal fun setReplyTo(replyTo: MutableState<ChatMessage?>, m: ChatMessage) {
    replyTo.value = m
}

internal fun setViewerAt(viewerAt: MutableState<Int?>, index: Int) {
    // A negative index, such as -1 from a missed lookup, stores null.
    viewerAt.value = index.takeIf { it >= 0 }
}

internal fun setPollVoters(pollVoters: MutableState<ChatPoll?>, poll: ChatPoll) {
    pollVoters.value = poll
}

internal fun setSeenForMessage(seenForMessage: MutableState<Int?>, id: Int) {
    seenForMessage.value = id
}

internal fun getSelection(selection: MutableState<Set<Int>?>): Set<Int>? = selection.value

internal fun setSelection(selection: MutableState<Set<Int>?>, value: Set<Int>) {
    // An empty set is stored as null, so null is the only form of "no selection".
    selection.value = value.ifEmpty { null }
}

/** An empty [reaction] takes the user's reaction away. */
internal fun reactTo(
    scope: CoroutineScope, messages: MutableState<List<ChatMessage>>, token: String, conversationId: Int,
    error: MutableState<String?>, message: ChatMessage, reaction: String,
) {
    scope.launch {
        val r = Api.reactToMessage(token, conversationId, message.id, reaction)
        // The list changes only when the server accepts the reaction, so there is no local guess
        // to roll back.
        if (r.ok) replaceMessage(messages, r.body) else error.value = r.error ?: "واکنش ثبت نشد."
    }
}

internal fun togglePin(
    scope: CoroutineScope, token: String, conversationId: Int, messages: MutableState<List<ChatMessage>>,
    pinnedMessages: MutableState<List<ChatMessage>>, flash: MutableState<String?>, error: MutableState<String?>, message: ChatMessage,
) {
    // The direction comes from the message's current state: a message without pinnedAt is pinned,
    // and a pinned one is unpinned.
    val pin = message.pinnedAt == null
    scope.launch {
        val r = Api.pinMessage(token, conversationId, message.id, pin)
        if (!r.ok) {
            error.value = r.error ?: "سنجاق انجام نشد."
            return@launch
        }
        replaceMessage(messages, r.body)
        // The message is read back after the merge so the pinned strip holds the server's copy
        // rather than the stale argument.
        val updated = messages.value.first { it.id == message.id }
        // Any older copy is dropped first, so pinning never leaves a duplicate and unpinning only
        // removes.
        pinnedMessages.value = pinnedMessages.value.filter { it.id != message.id } + listOfNotNull(updated.takeIf { pin })
        flash.value = if (pin) "پیام سنجاق شد." else "سنجاق پیام برداشته شد."
    }
}

/** Scrolls to the row holding [messageId], alone or in an album. */
internal fun jumpToMessage(displayed: List<ChatRow>, scope: CoroutineScope, listState: LazyListState, flash: MutableState<String?>, messageId: Int) {
    // A row matches if its main message or any message in its album has the id.
    val index = displayed.indexOfFirst { r -> r.m.id == messageId || r.album?.any { it.id == messageId } == true }
    // An index of -1 means the message is not among the loaded rows, so a notice is shown instead
    // of scrolling.
    if (index < 0) flash.value = "این پیام در بخش بارگذاری‌شدهٔ گفتگو نیست."
    else scope.launch { listState.animateScrollToItem(index) }
}

internal fun cancelScheduled(
    scope: CoroutineScope, cancellingScheduled: MutableState<Int?>, token: String, conversationId: Int,
    messages: MutableState<List<ChatMessage>>, flash: MutableState<String?>, error: MutableState<String?>, m: ChatMessage,
) {
    // The message is marked busy until the request returns; the mark is cleared on success and on
    // failure alike.
    cancellingScheduled.value = m.id
    scope.launch {
        val r = ChatGroupApi.cancelScheduled(token, conversationId, m.id)
        cancellingScheduled.value = null
        if (r.ok) {
            // The message is removed locally with no reload.
            messages.value = messages.value.filter { it.id != m.id }
            flash.value = "ارسال زمان‌بندی‌شده لغو شد."
        } else error.value = r.error ?: "لغو انجام نشد."
    }
}

internal fun votePoll(
    scope: CoroutineScope, pollBusyId: MutableState<Int?>, token: String, conversationId: Int,
    messages: MutableState<List<ChatMessage>>, error: MutableState<String?>, poll: ChatPoll, choice: Int,
) {
    // pollBusyId marks the poll busy while the vote is in flight and is cleared before the result
    // is handled.
    pollBusyId.value = poll.id
    scope.launch {
        val r = ChatGroupApi.votePoll(token, conversationId, poll.id, choice)
        pollBusyId.value = null
        if (r.ok) replaceMessage(messages, r.body) else error.value = r.error ?: "رأی ثبت نشد."
    }
}

internal fun closePoll(
    scope: CoroutineScope, pollBusyId: MutableState<Int?>, token: String, conversationId: Int,
    messages: MutableState<List<ChatMessage>>, flash: MutableState<String?>, error: MutableState<String?>, poll: ChatPoll,
) {
    // This uses the same busy marker as votePoll, so a vote and a close on one poll share a single
    // busy flag.
    pollBusyId.value = poll.id
    scope.launch {
        val r = ChatGroupApi.closePoll(token, conversationId, poll.id)
        pollBusyId.value = null
        if (r.ok) {
            // The returned message carries the closed poll, which replaces the card in place.
            replaceMessage(messages, r.body)
            flash.value = "نظرسنجی بسته شد."
        } else error.value = r.error ?: "بستن نظرسنجی انجام نشد."
    }
}

/** The user's view of a listing offered in chat; the answer's feedback replaces the card's. */
internal fun sendListingFeedback(
    scope: CoroutineScope, messages: MutableState<List<ChatMessage>>, token: String, error: MutableState<String?>,
    id: Int, score: Int, flag: Boolean,
) {
    scope.launch {
        val r = Api.listingFeedback(token, id, score, flag)
        if (!r.ok) {
            error.value = r.error ?: "نظر شما ثبت نشد."
            return@launch
        }
        // If the body has no "feedback", this is null and the card's feedback is cleared.
        val feedback = r.body?.optStr("feedback")
        // Only messages holding a listing with this id are copied; the rest are kept as the same
        // objects.
        messages.value = messages.value.map { m ->
            if (m.listings.none { it.id == id }) m
            else m.copy(listings = m.listings.map { if (it.id == id) it.copy(feedback = feedback) else it })
        }
    }
}

internal fun openFile(context: Context, error: MutableState<String?>, path: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK allows the launch from a context that is not an Activity. Only a
        // missing handler is caught, and it is shown as an error.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(path)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        error.value = "برنامه‌ای برای باز کردن این فایل پیدا نشد."
    }
}

internal fun openMapApp(context: Context, lat: Double, lng: Double) {
    try {
        // The geo URI carries the point as both the map centre and the query, so a marker can be
        // dropped there. A missing map app is only logged, and the user gets no message.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        Log.w("ChatScreen", "no map app for $lat,$lng")
    }
}
