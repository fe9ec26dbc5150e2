// Stand-in for the group part of the chat server: a group's members and what its admins do to them (kick,
// promote, demote, transfer ownership, silence, purge), its action log, mute and rename; the media, files
// and links of a conversation; and message search across the caller's conversations.
package ir.quanevik.stubs

import org.json.JSONObject
import java.time.Instant

/** A group over the [Conversation] of the same id. Silenced members cannot send until their time is up. */
class Group(
    var title: String,
    var ownerId: Int,
    val admins: MutableSet<Int>,
    var avatar: String? = null,
    val silencedUntil: MutableMap<Int, Long> = mutableMapOf(),
    val mutedBy: MutableSet<Int> = mutableSetOf(),
    val log: MutableList<GroupLog> = mutableListOf(),
)

data class GroupLog(val id: Int, val actorId: Int, val action: String, val text: String, val at: String)

private val GROUP_PATH = Regex("/api/chats/(\\d+)/(members|members/(\\d+)/(\\w+)|log|mute|update|media)")
private const val MEDIA_PAGE = 40
private val URL_IN_TEXT = Regex("https?://\\S+")
private val ROLE_LABELS = mapOf("user" to "کاربر", "agent" to "مشاور", "support" to "پشتیبانی")

private fun Call.iso(ms: Long = state.now()) = Instant.ofEpochMilli(ms).toString()

private fun Call.silencedUntil(g: Group, userId: Int) = g.silencedUntil[userId]?.takeIf { it > state.now() }

/** Refuses a message from a member the group's admins have silenced. */
internal fun Call.checkMaySend(c: Conversation, u: User) {
    val g = state.groups[c.id] ?: return
    if (silencedUntil(g, u.id) != null) throw ApiError(403, "مدیران گروه شما را موقتاً ساکت کرده‌اند.", "SILENCED")
}

/** What a conversation or thread answer says of its group: the title in place of a peer, and the caller's part. */
internal fun Call.groupView(c: Conversation, u: User, o: JSONObject): JSONObject {
    val g = state.groups[c.id] ?: return o
    listOf("peer", "peerId", "peerAvatar", "peerRole", "peerAgencyName", "peerVerified", "peerIsSupport").forEach(o::remove)
    val until = silencedUntil(g, u.id)
    return o.put("isGroup", true).put("title", g.title).put("peerName", g.title).putOpt("avatar", g.avatar)
        .put("iAmAdmin", u.id in g.admins).put("muted", u.id in g.mutedBy)
        .putOpt("myMutedUntil", until?.let { iso(it) }).putOpt("myMutedUntilText", until?.let { silenceText(it) })
        .put("senders", JSONObject().apply {
            c.members.mapNotNull(state::user).forEach { put(it.id.toString(), json("name" to it.name, "isAdmin" to (it.id in g.admins))) }
        })
}

private fun Call.silenceText(until: Long) = "ساکت تا ${persianDigits(((until - state.now() + 3_599_999) / 3_600_000).toString())} ساعت دیگر"

private fun Call.memberJson(c: Conversation, g: Group, id: Int, u: User): JSONObject? {
    val m = state.user(id) ?: return null
    val until = silencedUntil(g, id)
    return json(
        "userId" to m.id, "name" to m.name, "avatarUrl" to "${server.baseUrl}/img/avatar-${m.id}.png",
        "isAdmin" to (id in g.admins), "isOwner" to (id == g.ownerId),
        "roleLabel" to when (id) { g.ownerId -> "مالک"; in g.admins -> "مدیر"; else -> "عضو" },
        "userRoleLabel" to ROLE_LABELS[m.role], "online" to false, "lastSeenAt" to c.seenAt[id], "isMe" to (id == u.id),
        "mutedUntil" to until?.let { iso(it) }, "mutedUntilText" to until?.let { silenceText(it) },
    )
}

private fun Call.log(g: Group, u: User, action: String, text: String) {
    g.log += GroupLog((g.log.maxOfOrNull { it.id } ?: 0) + 1, u.id, action, text, iso())
}

/** An admin's action on one member; the owner is out of reach of every action but the transfer to them. */
private fun Call.memberAction(c: Conversation, g: Group, u: User, targetId: Int, action: String): JSONObject {
    if (u.id !in g.admins) throw ApiError(403, "فقط مدیران گروه می‌توانند این کار را انجام دهند.", "FORBIDDEN")
    val t = state.user(targetId)?.takeIf { it.id in c.members } ?: throw ApiError(404, "این کاربر عضو گروه نیست.", "NOT_FOUND")
    if (t.id == u.id) throw ApiError(422, "این کار روی خودتان انجام نمی‌شود.", "SELF")
    if (t.id == g.ownerId) throw ApiError(403, "با مالک گروه نمی‌توان این کار را کرد.", "OWNER")
    when (action) {
        "kick" -> {
            state.conversations[state.conversations.indexOf(c)] = c.copy(members = c.members - t.id)
            g.admins -= t.id
            log(g, u, "اخراج", "${t.name} از گروه بیرون شد.")
        }
        "promote" -> {
            if (!g.admins.add(t.id)) throw ApiError(409, "این کاربر هم‌اکنون مدیر است.", "ALREADY")
            log(g, u, "ارتقا به مدیر", "${t.name} مدیر گروه شد.")
        }
        "demote" -> {
            if (!g.admins.remove(t.id)) throw ApiError(409, "این کاربر مدیر نیست.", "NOT_ADMIN")
            log(g, u, "برکناری از مدیریت", "${t.name} دیگر مدیر گروه نیست.")
        }
        "owner" -> {
            if (u.id != g.ownerId) throw ApiError(403, "فقط مالک گروه می‌تواند مالکیت را منتقل کند.", "FORBIDDEN")
            g.ownerId = t.id
            g.admins += t.id
            log(g, u, "انتقال مالکیت", "مالکیت گروه به ${t.name} رسید.")
        }
        "silence" -> {
            val hours = body.int("hours")?.takeIf { it in 0..24 * 30 } ?: throw ApiError(422, "مدت سکوت نامعتبر است.", "BAD_HOURS")
            if (hours == 0) g.silencedUntil.remove(t.id) else g.silencedUntil[t.id] = state.now() + hours * 3_600_000L
            log(g, u, if (hours == 0) "رفع سکوت" else "سکوت", if (hours == 0) "${t.name} دوباره می‌تواند پیام بفرستد."
            else "${t.name} برای ${persianDigits(hours.toString())} ساعت ساکت شد.")
        }
        "purge" -> {
            val hours = body.int("hours")?.takeIf { it > 0 } ?: throw ApiError(422, "بازهٔ پاک‌سازی نامعتبر است.", "BAD_HOURS")
            val from = state.now() - hours * 3_600_000L
            val gone = state.messages.filter { it.conversationId == c.id && it.senderId == t.id && Instant.parse(it.at).toEpochMilli() >= from }
            state.messages.removeAll(gone)
            log(g, u, "پاک‌سازی پیام‌ها", "${persianDigits(gone.size.toString())} پیام ${t.name} پاک شد.")
        }
        else -> throw ApiError(404, "مسیر پیدا نشد.", "NOT_FOUND")
    }
    return json("ok" to true)
}

/** The rows of one media tab: images; files and voice notes; or each web address in a text. */
private fun Call.mediaRows(c: Conversation, u: User, kind: String, before: Int?): JSONObject {
    val all = state.messages.filter { it.conversationId == c.id && it.scheduledAt == null && (before == null || it.id < before) }
        .filter {
            when (kind) {
                "media" -> it.kind == "image"
                "files" -> it.kind == "file" || it.kind == "voice"
                "links" -> it.kind == "text" && URL_IN_TEXT.containsMatchIn(it.text)
                else -> throw ApiError(422, "نوع رسانه نامعتبر است.", "BAD_KIND")
            }
        }.sortedByDescending { it.id }
    val page = all.take(MEDIA_PAGE)
    val items = page.flatMap { m ->
        val base = json("id" to m.id, "at" to m.at, "senderName" to state.user(m.senderId)?.name, "mine" to (m.senderId == u.id), "kind" to m.kind)
        if (kind != "links") listOf(JSONObject(base.toString()).put("key", m.id.toString()).putOpt("url", m.attachment)
            .putOpt("name", m.attachmentName).putOpt("size", m.attachmentSize))
        else URL_IN_TEXT.findAll(m.text).mapIndexed { i, link ->
            JSONObject(base.toString()).put("key", "${m.id}-$i").put("url", link.value).put("text", m.text)
        }.toList()
    }
    return json("items" to items, "nextBefore" to page.lastOrNull()?.id?.takeIf { all.size > page.size })
}

/** Text messages holding [q] in the caller's conversations, newest first, grouped by conversation. */
private fun Call.search(u: User): JSONObject {
    val q = query["q"]?.trim().orEmpty()
    if (q.length < 2) throw ApiError(422, "دست‌کم دو حرف برای جستجو بنویسید.", "SHORT_QUERY")
    val now = state.now()
    val groups = state.conversations.filter { u.id in it.members }.mapNotNull { c ->
        val hits = state.messages.filter {
            it.conversationId == c.id && it.kind == "text" && it.text.contains(q, ignoreCase = true) &&
                (it.scheduledAt == null || Instant.parse(it.scheduledAt).toEpochMilli() <= now)
        }.sortedByDescending { it.id }
        if (hits.isEmpty()) return@mapNotNull null
        val peer = state.user(c.members.firstOrNull { it != u.id })
        groupView(c, u, json(
            "conversationId" to c.id, "peerId" to peer?.id, "peerName" to peer?.name, "peerRole" to peer?.role,
            "peerAvatar" to peer?.let { "${server.baseUrl}/img/avatar-${it.id}.png" }, "lastMessageAt" to hits.first().at,
            "count" to hits.size,
            "messages" to hits.take(20).map { json("id" to it.id, "kind" to it.kind, "mine" to (it.senderId == u.id), "text" to it.text, "at" to it.at) },
        ))
    }.sortedByDescending { it.optString("lastMessageAt") }
    return json("groups" to groups)
}

/** The group, media and search routes; null for paths that are not theirs. */
internal fun groupRoutes(call: Call): JSONObject? = with(call) {
    if (get && path == "/api/chats/search") return search(user())
    val match = GROUP_PATH.matchEntire(path) ?: return null
    val u = user()
    val c = state.conversations.firstOrNull { it.id == match.groupValues[1].toInt() && u.id in it.members }
        ?: throw ApiError(404, "گفتگو پیدا نشد.", "NOT_FOUND")
    if (get && match.groupValues[2] == "media") return mediaRows(c, u, query["kind"].orEmpty(), query["before"]?.toIntOrNull())
    val g = state.groups[c.id] ?: throw ApiError(404, "این گفتگو گروه نیست.", "NOT_GROUP")
    when {
        get && match.groupValues[2] == "members" -> json("items" to c.members.sorted().mapNotNull { memberJson(c, g, it, u) })
        get && match.groupValues[2] == "log" -> json("items" to g.log.reversed().map {
            json("id" to it.id, "actionLabel" to it.action, "actorName" to state.user(it.actorId)?.name, "text" to it.text, "at" to it.at)
        })
        post && match.groupValues[2] == "mute" -> {
            if (body.optBoolean("muted")) g.mutedBy += u.id else g.mutedBy -= u.id
            json("muted" to (u.id in g.mutedBy))
        }
        post && match.groupValues[2] == "update" -> {
            if (u.id !in g.admins) throw ApiError(403, "فقط مدیران گروه می‌توانند این کار را انجام دهند.", "FORBIDDEN")
            val title = body.str("title")?.trim().orEmpty()
            if (title.isEmpty() || title.length > 60) throw ApiError(422, "نام گروه باید بین ۱ تا ۶۰ حرف باشد.", "BAD_TITLE")
            g.title = title
            body.str("avatar")?.let { g.avatar = it }
            log(g, u, "تغییر نام", "نام گروه «$title» شد.")
            json("title" to g.title)
        }
        post && match.groupValues[3].isNotEmpty() -> memberAction(c, g, u, match.groupValues[3].toInt(), match.groupValues[4])
        else -> null
    }
}

/** A seed chat's `"group": {"title", "owner", "admins": [...]}` makes it a group. */
internal fun StubState.seedGroup(id: Int, o: JSONObject) {
    val g = o.optJSONObject("group") ?: return
    groups[id] = Group(g.getString("title"), g.getInt("owner"), g.strings("admins").map(String::toInt).toMutableSet())
}
