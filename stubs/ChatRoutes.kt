// Stand-in for the chat part of the backend: conversations, messages and what can be done to them (reply,
// react, pin, read marks, typing, scheduled sends, forward, uploads), polls, listing feedback and reports.
package ir.quanevik.stubs

import org.json.JSONObject
import java.time.Instant
import java.util.Base64

/** A stored chat message. One with a future [scheduledAt] is seen only by its sender until then. */
data class Message(
    val id: Int,
    val conversationId: Int,
    val senderId: Int,
    val kind: String,
    val text: String,
    val at: String,
    val replyToId: Int? = null,
    val attachment: String? = null,
    val attachmentName: String? = null,
    val attachmentSize: Long? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val listingIds: List<Int> = emptyList(),
    val forwarded: Boolean = false,
    var pinnedAt: String? = null,
    val reactions: MutableMap<Int, String> = mutableMapOf(),
    val poll: Poll? = null,
    val scheduledAt: String? = null,
)

/** Votes are option indexes per voter; a closed poll takes no more votes. */
data class Poll(
    val id: Int,
    val question: String,
    val options: List<String>,
    val multi: Boolean,
    val anonymous: Boolean,
    val createdBy: Int,
    val votes: MutableMap<Int, MutableSet<Int>> = mutableMapOf(),
    var closed: Boolean = false,
)

data class Report(val reporterId: Int, val userId: Int, val reason: String, val note: String)

data class Upload(val id: Int, val name: String, val mime: String, val bytes: ByteArray)

private val THREAD = Regex("/api/chats/(\\d+)(/.*)?")
private const val PAGE = 30
private const val TYPING_MS = 6_000L

private fun Call.iso(ms: Long = state.now()) = Instant.ofEpochMilli(ms).toString()

/** Visible to [u]: sent, or due, or the caller's own scheduled message. */
private fun StubState.visible(m: Message, u: User) =
    m.scheduledAt == null || m.senderId == u.id || Instant.parse(m.scheduledAt).toEpochMilli() <= now()

private fun Call.thread(id: Int, u: User): Conversation =
    state.conversations.firstOrNull { it.id == id && u.id in it.members } ?: throw ApiError(404, "گفتگو پیدا نشد.", "NOT_FOUND")

private fun Call.visibleIn(c: Conversation, u: User) =
    state.messages.filter { it.conversationId == c.id && state.visible(it, u) }.sortedBy { it.id }

private fun Call.message(c: Conversation, u: User, id: Int?) =
    visibleIn(c, u).firstOrNull { it.id == id } ?: throw ApiError(404, "پیام پیدا نشد.", "NOT_FOUND")

private fun StubState.unread(c: Conversation, u: User) =
    messages.count { it.conversationId == c.id && visible(it, u) && it.senderId != u.id && it.id > (c.lastRead[u.id] ?: 0) }

/** For /api/me: how many of [u]'s conversations hold a message past [u]'s read mark. */
internal fun StubState.unreadChats(u: User) = conversations.count { u.id in it.members && unread(it, u) > 0 }

private fun Call.peerOf(c: Conversation, u: User) = state.user(c.members.firstOrNull { it != u.id })

private fun Call.nextMessageId() = (state.messages.maxOfOrNull { it.id } ?: 0) + 1

private fun Call.preview(m: Message) = when (m.kind) {
    "text", "system" -> m.text
    "poll" -> m.poll?.question.orEmpty()
    else -> m.attachmentName.orEmpty()
}

private fun Call.conversationJson(c: Conversation, u: User): JSONObject {
    val peer = peerOf(c, u)
    val last = visibleIn(c, u).lastOrNull { it.scheduledAt == null || Instant.parse(it.scheduledAt).toEpochMilli() <= state.now() }
    return groupView(c, u, json(
        "id" to c.id, "peerId" to peer?.id, "peerName" to peer?.name,
        "peerAvatar" to peer?.let { "${server.baseUrl}/img/avatar-${it.id}.png" },
        "peerRole" to peer?.role, "peerAgencyName" to peer?.agency, "peerVerified" to peer?.verified,
        "peerIsSupport" to (peer?.role == "support"), "unread" to state.unread(c, u),
        "lastMessage" to last?.let(::preview), "lastMessageKind" to last?.kind, "lastMessageAt" to last?.at,
        "memberCount" to c.members.size,
    ))
}

private fun Call.messageJson(m: Message, u: User): JSONObject {
    val c = state.conversations.first { it.id == m.conversationId }
    val reply = m.replyToId?.let { r -> state.messages.firstOrNull { it.id == r } }
    val poll = m.poll?.let { p ->
        json(
            "id" to p.id, "question" to p.question, "multi" to p.multi, "anonymous" to p.anonymous,
            "closed" to p.closed, "createdBy" to p.createdBy, "canClose" to (p.createdBy == u.id && !p.closed),
            "totalVoters" to p.votes.count { it.value.isNotEmpty() },
            "options" to p.options.mapIndexed { i, text ->
                json("text" to text, "votes" to p.votes.values.count { i in it }, "mine" to (i in p.votes[u.id].orEmpty()))
            },
            "voters" to if (p.anonymous) null else p.votes.flatMap { (uid, choices) ->
                choices.map { json("choice" to it, "userId" to uid, "name" to state.user(uid)?.name) }
            },
        )
    }
    return json(
        "id" to m.id, "mine" to (m.senderId == u.id), "senderId" to m.senderId, "kind" to m.kind, "text" to m.text,
        "attachmentUrl" to m.attachment, "attachmentName" to m.attachmentName, "attachmentSize" to m.attachmentSize,
        "at" to m.at, "lat" to m.lat, "lng" to m.lng, "forwarded" to m.forwarded, "pinnedAt" to m.pinnedAt,
        "replyTo" to reply?.let {
            json("id" to it.id, "mine" to (it.senderId == u.id), "kind" to it.kind, "text" to preview(it),
                "senderId" to it.senderId, "senderName" to state.user(it.senderId)?.name)
        },
        "listings" to m.listingIds.mapNotNull(state::listing).map { l ->
            json("id" to l.id, "slug" to l.slug, "title" to l.title, "price" to l.price, "deposit" to l.deposit,
                "rent" to l.rent, "dealType" to l.dealType, "cover" to "${server.baseUrl}/img/${l.slug}.png",
                "feedback" to state.listingFeedback[u.id to l.id])
        },
        "reactions" to m.reactions.values.groupingBy { it }.eachCount().map { (emoji, n) ->
            json("emoji" to emoji, "count" to n, "mine" to (m.reactions[u.id] == emoji))
        },
        "poll" to poll,
        "scheduledAt" to m.scheduledAt?.takeIf { Instant.parse(it).toEpochMilli() > state.now() },
        "seenCount" to if (m.senderId == u.id) c.lastRead.count { (uid, read) -> uid != u.id && read >= m.id } else null,
    )
}

/** A page of the thread with what the screen shows around it: peer, pins, typing, first unread. */
private fun Call.page(c: Conversation, u: User): JSONObject {
    val all = visibleIn(c, u)
    val after = query["after"]?.toIntOrNull()
    val before = query["before"]?.toIntOrNull()
    val items = when {
        after != null -> all.filter { it.id > after }
        before != null -> all.filter { it.id < before }.takeLast(PAGE)
        else -> all.takeLast(PAGE)
    }
    val peer = peerOf(c, u)
    val mine = all.lastOrNull { it.senderId == u.id }
    val now = state.now()
    return groupView(c, u, json(
        "peer" to peer?.let {
            json("id" to it.id, "name" to it.name, "role" to it.role, "avatar" to "${server.baseUrl}/img/avatar-${it.id}.png",
                "isSupport" to (it.role == "support"), "lastSeenAt" to c.seenAt[it.id])
        },
        "messages" to items.map { messageJson(it, u) },
        "hasMore" to (items.firstOrNull()?.let { f -> all.any { it.id < f.id } } ?: false),
        "peerRead" to (mine != null && (c.lastRead[peer?.id] ?: 0) >= mine.id),
        "pinned" to all.filter { it.pinnedAt != null }.map { messageJson(it, u) },
        "typing" to c.typingAt.filter { (uid, at) -> uid != u.id && now - at < TYPING_MS }.keys
            .map { json("userId" to it, "name" to state.user(it)?.name) },
        "firstUnreadId" to all.firstOrNull { it.senderId != u.id && it.id > (c.lastRead[u.id] ?: 0) }?.id,
        "memberCount" to c.members.size,
    ))
}

private fun Call.add(c: Conversation, u: User, m: Message): JSONObject {
    checkMaySend(c, u)
    state.messages += m
    c.typingAt.remove(u.id)
    return json("message" to messageJson(m, u))
}

private fun Call.send(c: Conversation, u: User): JSONObject {
    val text = body.str("text")?.trim().orEmpty()
    if (text.isEmpty()) throw ApiError(422, "متن پیام خالی است.", "EMPTY")
    val replyTo = body.int("replyToId")?.also { message(c, u, it) }
    val scheduledAt = body.str("scheduledAt")?.let {
        val at = runCatching { Instant.parse(it) }.getOrNull() ?: throw ApiError(422, "زمان ارسال نامعتبر است.", "BAD_TIME")
        if (at.toEpochMilli() <= state.now()) throw ApiError(422, "زمان ارسال باید در آینده باشد.", "BAD_TIME")
        at.toString()
    }
    return add(c, u, Message(nextMessageId(), c.id, u.id, "text", text, scheduledAt ?: iso(), replyTo, scheduledAt = scheduledAt))
}

private fun Call.upload(c: Conversation, u: User): JSONObject {
    val kind = body.str("kind")?.takeIf { it in setOf("voice", "file", "image") } ?: throw ApiError(422, "نوع فایل نامعتبر است.", "BAD_KIND")
    val bytes = runCatching { Base64.getDecoder().decode(body.str("data").orEmpty()) }.getOrNull()
    if (bytes == null || bytes.isEmpty()) throw ApiError(422, "فایل خالی است.", "EMPTY")
    if (bytes.size > 20 * 1024 * 1024) throw ApiError(413, "حداکثر حجم فایل ۲۰ مگابایت است.", "TOO_LARGE")
    val up = Upload((state.uploads.maxOfOrNull { it.id } ?: 0) + 1, body.str("name") ?: kind, body.str("mime") ?: "application/octet-stream", bytes)
    state.uploads += up
    val text = if (kind == "voice") (body.int("duration") ?: 0).toString() else ""
    return add(c, u, Message(nextMessageId(), c.id, u.id, kind, text, iso(), attachment = "${server.baseUrl}/files/${up.id}",
        attachmentName = up.name, attachmentSize = bytes.size.toLong()))
}

private fun Call.vote(c: Conversation, u: User, pollId: Int, close: Boolean): JSONObject {
    val m = visibleIn(c, u).firstOrNull { it.poll?.id == pollId } ?: throw ApiError(404, "نظرسنجی پیدا نشد.", "NOT_FOUND")
    val p = m.poll!!
    if (p.closed) throw ApiError(409, "این نظرسنجی بسته شده است.", "POLL_CLOSED")
    if (close) {
        if (p.createdBy != u.id) throw ApiError(403, "فقط سازندهٔ نظرسنجی می‌تواند آن را ببندد.", "FORBIDDEN")
        p.closed = true
    } else {
        val choice = body.int("choice")?.takeIf { it in p.options.indices } ?: throw ApiError(422, "گزینه نامعتبر است.", "BAD_CHOICE")
        val mine = p.votes.getOrPut(u.id) { mutableSetOf() }
        when {
            choice in mine -> mine.remove(choice)
            p.multi -> mine.add(choice)
            else -> { mine.clear(); mine.add(choice) }
        }
    }
    return json("message" to messageJson(m, u))
}

/** The chat routes; null for paths that are not theirs. */
internal fun chatRoutes(call: Call): JSONObject? = with(call) {
    if (get && path == "/api/chats") {
        val u = user()
        return json("items" to state.conversations.filter { u.id in it.members }.map { conversationJson(it, u) }
            .sortedByDescending { it.optString("lastMessageAt") })
    }
    if (post && path.matches(Regex("/api/users/\\d+/report"))) {
        val u = user()
        val target = state.user(path.split('/')[3].toInt())?.takeIf { it.id != u.id } ?: throw ApiError(404, "کاربر پیدا نشد.", "NOT_FOUND")
        val reason = body.str("reason")?.takeIf { it.isNotBlank() } ?: throw ApiError(422, "دلیل گزارش را انتخاب کنید.", "BAD_REASON")
        state.reports += Report(u.id, target.id, reason, body.str("note").orEmpty())
        return json("ok" to true)
    }
    if (post && path.matches(Regex("/api/listings/\\d+/feedback"))) {
        val u = user()
        val l = state.listing(path.split('/')[3].toInt()) ?: throw ApiError(404, "آگهی پیدا نشد.", "NOT_FOUND")
        val feedback = if (body.optBoolean("flag")) "dislike" else if ((body.int("score") ?: 0) > 0) "like" else null
        if (feedback == null) state.listingFeedback.remove(u.id to l.id) else state.listingFeedback[u.id to l.id] = feedback
        return json("listingId" to l.id, "feedback" to feedback)
    }
    val match = THREAD.matchEntire(path) ?: return null
    val u = user()
    val c = thread(match.groupValues[1].toInt(), u)
    val rest = match.groupValues[2].split('/').filter { it.isNotEmpty() }
    val id = rest.getOrNull(1)?.toIntOrNull()
    when {
        get && rest == listOf("messages") -> page(c, u)
        post && rest == listOf("messages") -> send(c, u)
        post && rest == listOf("files") -> upload(c, u)
        post && rest == listOf("location") -> add(c, u, Message(nextMessageId(), c.id, u.id, "location", "", iso(),
            lat = body.double("lat") ?: throw ApiError(422, "موقعیت نامعتبر است.", "BAD_LOCATION"), lng = body.double("lng")))
        post && rest == listOf("typing") -> { c.typingAt[u.id] = state.now(); json("ok" to true) }
        post && rest == listOf("seen") -> {
            val upTo = message(c, u, body.int("messageId")).id
            if (upTo > (c.lastRead[u.id] ?: 0)) c.lastRead[u.id] = upTo
            c.seenAt[u.id] = iso()
            json("ok" to true, "unread" to state.unread(c, u))
        }
        post && rest == listOf("forward") -> {
            val source = state.messages.firstOrNull { m ->
                m.id == body.int("messageId") && state.conversations.any { it.id == m.conversationId && u.id in it.members } && state.visible(m, u)
            } ?: throw ApiError(404, "پیام پیدا نشد.", "NOT_FOUND")
            add(c, u, source.copy(id = nextMessageId(), conversationId = c.id, senderId = u.id, at = iso(), replyToId = null,
                forwarded = true, pinnedAt = null, reactions = mutableMapOf(), scheduledAt = null))
        }
        post && rest == listOf("polls") -> {
            val options = body.strings("options").map(String::trim).filter { it.isNotEmpty() }
            val question = body.str("question")?.trim().orEmpty()
            if (question.isEmpty() || options.size < 2) throw ApiError(422, "پرسش و دست‌کم دو گزینه لازم است.", "BAD_POLL")
            val poll = Poll((state.messages.mapNotNull { it.poll?.id }.maxOrNull() ?: 0) + 1, question, options,
                body.optBoolean("multi"), body.optBoolean("anonymous"), u.id)
            add(c, u, Message(nextMessageId(), c.id, u.id, "poll", question, iso(), poll = poll))
        }
        post && rest.size == 3 && rest[0] == "polls" && id != null && rest[2] in setOf("vote", "close") -> vote(c, u, id, rest[2] == "close")
        post && rest.size == 3 && rest[0] == "scheduled" && rest[2] == "cancel" -> {
            val m = state.messages.firstOrNull { it.id == id && it.conversationId == c.id && it.senderId == u.id }
                ?.takeIf { it.scheduledAt != null && Instant.parse(it.scheduledAt).toEpochMilli() > state.now() }
                ?: throw ApiError(404, "پیام زمان‌بندی‌شده پیدا نشد.", "NOT_FOUND")
            state.messages.remove(m)
            json("ok" to true)
        }
        post && rest.size == 3 && rest[0] == "messages" && rest[2] == "react" -> {
            val m = message(c, u, id)
            val emoji = body.str("emoji").orEmpty()
            if (emoji.isEmpty()) m.reactions.remove(u.id) else m.reactions[u.id] = emoji
            json("message" to messageJson(m, u))
        }
        post && rest.size == 3 && rest[0] == "messages" && rest[2] == "pin" -> {
            val m = message(c, u, id)
            m.pinnedAt = if (body.optBoolean("pinned")) iso() else null
            json("message" to messageJson(m, u))
        }
        get && rest.size == 3 && rest[0] == "messages" && rest[2] == "seen" -> {
            val m = message(c, u, id)
            json("items" to c.lastRead.filter { (uid, read) -> uid != m.senderId && read >= m.id }.keys.mapNotNull(state::user)
                .map { json("userId" to it.id, "name" to it.name, "avatarUrl" to "${server.baseUrl}/img/avatar-${it.id}.png", "at" to c.seenAt[it.id]) })
        }
        else -> null
    }
}

/** Seed conversations: `{"chats": [{"members": [1, 2], "listingId": 1, "messages": [[senderId, "text", "at"], ...]}]}`. */
internal fun StubState.seedChats(seed: JSONObject) {
    seed.objects("chats").forEachIndexed { i, o ->
        val c = Conversation(i + 1, o.strings("members").map(String::toInt).toSet(), o.int("listingId"))
        conversations += c
        val rows = o.getJSONArray("messages")
        for (r in 0 until rows.length()) {
            val m = rows.getJSONArray(r)
            val listingIds = if (m.length() > 3) listOf(m.getInt(3)) else emptyList()
            messages += Message(messages.size + 1, c.id, m.getInt(0), if (listingIds.isEmpty()) "text" else "listings",
                m.getString(1), m.getString(2), listingIds = listingIds)
        }
        seedGroup(c.id, o)
        o.optJSONObject("read")?.let { r -> r.keys().forEach { k -> c.lastRead[k.toInt()] = r.getInt(k) } }
    }
}
