// Stand-in for the support desk part of the backend: the team and its availability and stats, tickets (the
// conversations with a support agent) with their state and staff actions, quick replies by role, access
// requests to a user's data and their decisions, the knowledge base and the service health checks.
package ir.quanevik.stubs

import org.json.JSONObject
import java.time.Instant
import java.time.ZoneOffset

/** A support agent's work identity beside their user. */
data class SupportAgent(val userId: Int, val code: String, val realName: String)

/** What the desk keeps of a ticket beyond its conversation. */
data class TicketState(
    val conversationId: Int,
    var status: String = "open",
    var priority: String = "normal",
    var category: String? = null,
    var assignedToId: Int? = null,
    var refType: String = "none",
    var refId: Int? = null,
    var followupAt: String? = null,
    var closedAt: String? = null,
    var internalNote: String? = null,
    var rating: String? = null,
)

/** A support agent's request to read a user's chats or see the app as the user; one that needs the user's code is approved with it. */
data class AccessGrant(
    val id: Int,
    val supportId: Int,
    val userId: Int,
    val kind: String,
    val reason: String,
    val conversationId: Int?,
    var status: String,
    val createdAt: String,
    var expiresAt: Long? = null,
)

data class KbArticle(val id: Int, val audience: String, val title: String, val excerpt: String, val body: String, val category: String?)

data class HealthCheck(val key: String, val label: String, var ok: Boolean, val detail: String?)

private val STATUS_LABELS = mapOf("open" to "باز", "closed" to "بسته")
private val PRIORITY_LABELS = mapOf("normal" to "عادی", "high" to "فوری")
private val CATEGORY_LABELS = mapOf("account" to "حساب کاربری", "payment" to "پرداخت", "listing" to "آگهی")
private val REF_LABELS = mapOf("listing" to "آگهی", "user" to "کاربر")
private const val GRANT_MINUTES = 30
private val TICKET = Regex("/api/support/tickets/(\\d+)(/.*)?")
private val SUBJECT = Regex("/api/support/users/(\\d+)/(chats|view)")

private fun Call.staff(): User = user().also {
    if (it.role != "support" && it.role != "admin") throw ApiError(403, "این بخش فقط برای کارکنان پشتیبانی است.", "FORBIDDEN")
}

private fun Call.isStaff(id: Int?) = state.user(id)?.role.let { it == "support" || it == "admin" }

private fun Call.tickets() = state.conversations.filter { c -> c.members.any(::isStaff) && c.members.any { !isStaff(it) } }

private fun Call.ticketOf(c: Conversation) = state.supportTickets.getOrPut(c.id) { TicketState(c.id) }

private fun Call.threadOf(c: Conversation) = state.messages.filter { it.conversationId == c.id }.sortedBy { it.id }

private fun Call.minutesSince(at: String) = ((state.now() - Instant.parse(at).toEpochMilli()) / 60_000).toInt()

private fun Call.day(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()

/** Minutes from each ticket's first user message to the first staff reply after it. */
private fun Call.firstReplyMinutes(): List<Int> = tickets().mapNotNull { c ->
    val thread = threadOf(c)
    val ask = thread.firstOrNull { !isStaff(it.senderId) } ?: return@mapNotNull null
    val reply = thread.firstOrNull { it.id > ask.id && isStaff(it.senderId) } ?: return@mapNotNull null
    ((Instant.parse(reply.at).toEpochMilli() - Instant.parse(ask.at).toEpochMilli()) / 60_000).toInt()
}

private fun Call.ticketJson(c: Conversation, u: User): JSONObject {
    val t = ticketOf(c)
    val subject = state.user(c.members.first { !isStaff(it) })!!
    val thread = threadOf(c)
    val last = thread.lastOrNull()
    val unanswered = last != null && !isStaff(last.senderId)
    return json(
        "id" to c.id, "userId" to subject.id, "userName" to subject.name, "userPhone" to subject.phone,
        "userRole" to subject.role, "userVerified" to subject.verified,
        "lastMessage" to last?.text, "lastMessageAt" to last?.at, "unanswered" to unanswered,
        "unread" to thread.count { it.senderId != u.id && it.id > (c.lastRead[u.id] ?: 0) },
        "status" to t.status, "statusLabel" to STATUS_LABELS[t.status], "priority" to t.priority, "priorityLabel" to PRIORITY_LABELS[t.priority],
        "category" to t.category, "categoryLabel" to CATEGORY_LABELS[t.category],
        "assignedToId" to t.assignedToId, "assignedToName" to state.user(t.assignedToId)?.name,
        "waitMinutes" to if (unanswered && t.status != "closed") minutesSince(last!!.at) else null,
        "createdAt" to thread.firstOrNull()?.at, "code" to "T-${1000 + c.id}", "satisfaction" to t.rating,
        "followupLabel" to t.followupAt?.let { persianDigits(it.substring(5, 16).replace('T', ' ')) },
        "followupDue" to (t.followupAt?.let { Instant.parse(it).toEpochMilli() <= state.now() } ?: false),
        "refType" to t.refType, "refTypeLabel" to REF_LABELS[t.refType], "refId" to t.refId,
        "refTitle" to when (t.refType) {
            "listing" -> state.listing(t.refId ?: 0)?.title
            "user" -> state.user(t.refId)?.name
            else -> null
        },
    )
}

private fun Call.ticketDetail(c: Conversation, u: User): JSONObject {
    val t = ticketOf(c)
    val subject = state.user(c.members.first { !isStaff(it) })!!
    return json(
        "ticket" to ticketJson(c, u), "internalNote" to t.internalNote,
        "user" to json("id" to subject.id, "name" to subject.name, "phone" to subject.phone,
            "roleLabel" to if (subject.role == "agent") "مشاور" else "کاربر", "verified" to subject.verified,
            "listings" to state.listings.count { it.agentId == subject.id }),
        "actions" to listOfNotNull(
            if (t.assignedToId != u.id) json("key" to "take", "label" to "برداشتن تیکت", "warning" to "تیکت به نام شما می‌شود و از صف تیم بیرون می‌رود.", "done" to "تیکت به شما سپرده شد.") else null,
            if (t.status != "closed") json("key" to "close", "label" to "بستن تیکت", "warning" to "کاربر پیام پایان گفتگو را می‌بیند و تیکت از صف باز بیرون می‌رود.", "done" to "تیکت بسته شد.") else null,
            json("key" to "logout-user", "label" to "خروج کاربر از همهٔ دستگاه‌ها", "kind" to "security", "danger" to true,
                "warning" to "همهٔ نشست‌های «${subject.name}» بسته می‌شود و باید دوباره وارد شود.", "done" to "کاربر از همهٔ دستگاه‌ها خارج شد."),
        ),
    )
}

private fun Call.grantJson(g: AccessGrant, u: User) = json(
    "id" to g.id, "kind" to g.kind, "reason" to g.reason, "status" to g.status, "conversationId" to g.conversationId,
    "createdAt" to g.createdAt,
    "expiresInMinutes" to g.expiresAt?.let { ((it - state.now()) / 60_000).toInt() }?.takeIf { it > 0 },
    "canDecide" to (u.role == "admin" || g.supportId != u.id),
    "requiredRoleLabel" to if (g.status == "needs2fa") "با کد تأیید کاربر" else null,
    "support" to state.user(g.supportId)?.let { s -> json("name" to s.name, "supportCode" to state.supportAgents.firstOrNull { it.userId == s.id }?.code) },
    "user" to state.user(g.userId)?.let { json("id" to it.id, "name" to it.name) },
)

/** An approved, unexpired grant of [kind] on [userId] for the caller, or a 403 saying what is missing. */
private fun Call.granted(u: User, userId: Int, kind: String) {
    val ok = state.accessRequests.any {
        it.supportId == u.id && it.userId == userId && it.kind == kind && it.status == "approved" && (it.expiresAt ?: 0) > state.now()
    }
    if (!ok) throw ApiError(403, if (kind == "chats") "برای دیدن گفتگوهای کاربر، دسترسی تأییدشده لازم است." else "برای دیدن برنامه از چشم کاربر، دسترسی تأییدشده لازم است.", "ACCESS_REQUIRED")
}

private fun Call.ticketRoutes(c: Conversation, u: User, rest: List<String>): JSONObject? {
    val t = ticketOf(c)
    return when {
        get && rest.isEmpty() -> ticketDetail(c, u)
        post && rest == listOf("link") -> {
            val type = body.str("type") ?: "none"
            val id = body.int("id")
            when (type) {
                "none" -> Unit
                "listing" -> state.listing(id ?: 0) ?: throw ApiError(404, "آگهی با این شناسه پیدا نشد.", "NOT_FOUND")
                "user" -> state.user(id) ?: throw ApiError(404, "کاربر پیدا نشد.", "NOT_FOUND")
                else -> throw ApiError(422, "نوع موضوع نامعتبر است.", "BAD_TYPE")
            }
            t.refType = type
            t.refId = if (type == "none") null else id
            json("ok" to true, "ticket" to ticketJson(c, u))
        }
        post && rest == listOf("reopen") -> {
            if (t.status != "closed") throw ApiError(409, "این تیکت باز است.", "NOT_CLOSED")
            t.status = "open"
            t.closedAt = null
            ticketDetail(c, u)
        }
        post && rest == listOf("followup") -> {
            val at = body.str("at")?.let {
                val i = runCatching { Instant.parse(it) }.getOrNull() ?: throw ApiError(422, "زمان یادآوری نامعتبر است.", "BAD_TIME")
                if (i.toEpochMilli() <= state.now()) throw ApiError(422, "زمان یادآوری باید در آینده باشد.", "BAD_TIME")
                i.toString()
            }
            t.followupAt = at
            json("followupLabel" to ticketJson(c, u).str("followupLabel"))
        }
        post && rest == listOf("request-video") -> {
            val id = (state.messages.maxOfOrNull { it.id } ?: 0) + 1
            state.messages += Message(id, c.id, u.id, "text", "لطفاً یک ویدیوی کوتاه از مشکل ضبط کنید و همین‌جا بفرستید.", Instant.ofEpochMilli(state.now()).toString())
            json("ok" to true, "messageId" to id)
        }
        post && rest.size == 2 && rest[0] == "actions" -> {
            when (rest[1]) {
                "take" -> t.assignedToId = u.id
                "close" -> { t.status = "closed"; t.closedAt = Instant.ofEpochMilli(state.now()).toString() }
                "logout-user" -> state.sessions.values.removeAll { it == c.members.first { m -> !isStaff(m) } }
                else -> throw ApiError(404, "این اقدام وجود ندارد.", "NOT_FOUND")
            }
            ticketDetail(c, u)
        }
        else -> null
    }
}

/** The support desk routes; null for paths that are not theirs. */
internal fun supportRoutes(call: Call): JSONObject? = with(call) {
    if (get && path == "/api/support/availability") {
        return json("online" to state.supportOnline, "message" to if (state.supportOnline) "پشتیبانی از ۸ تا ۲۲ پاسخ می‌دهد." else null,
            "unassignedOpen" to tickets().count { ticketOf(it).let { t -> t.status != "closed" && t.assignedToId == null } })
    }
    if (get && path == "/api/quick-replies") {
        user()
        return json("items" to state.quickReplySets[query["role"]].orEmpty())
    }
    if (!path.startsWith("/api/support/")) return null
    val u = staff()
    TICKET.matchEntire(path)?.let { m ->
        val c = tickets().firstOrNull { it.id == m.groupValues[1].toInt() } ?: throw ApiError(404, "تیکت پیدا نشد.", "NOT_FOUND")
        return ticketRoutes(c, u, m.groupValues[2].split('/').filter { it.isNotEmpty() })
    }
    SUBJECT.matchEntire(path)?.let { m ->
        val subject = state.user(m.groupValues[1].toInt()) ?: throw ApiError(404, "کاربر پیدا نشد.", "NOT_FOUND")
        granted(u, subject.id, if (m.groupValues[2] == "chats") "chats" else "impersonate")
        val own = state.conversations.filter { subject.id in it.members }
        return if (m.groupValues[2] == "chats") json("items" to own.map { c ->
            json("id" to c.id, "title" to c.members.filter { it != subject.id }.mapNotNull { state.user(it)?.name }.joinToString("، "),
                "messages" to threadOf(c).takeLast(10).map {
                    json("id" to it.id, "kind" to it.kind, "text" to it.text, "at" to it.at, "senderId" to it.senderId,
                        "senderName" to state.user(it.senderId)?.name, "fromSubject" to (it.senderId == subject.id))
                })
        }) else json("lines" to listOf(
            "نقش: ${if (subject.role == "agent") "مشاور" else "کاربر"}${if (subject.verified) " (تأییدشده)" else ""}",
            "نشان‌شده‌ها: ${persianDigits(state.favoritesOf(subject.id).size.toString())}",
            "گفتگوها: ${persianDigits(own.size.toString())}",
            "اعلان‌های خوانده‌نشده: ${persianDigits(state.notices.count { it.userId == subject.id && !it.read }.toString())}",
        ))
    }
    return when {
        get && path == "/api/support/agents" -> json(
            "identity" to json("avatar" to "${server.baseUrl}/img/avatar-${u.id}.png"),
            "agents" to state.supportAgents.mapNotNull { a ->
                state.user(a.userId)?.let { s ->
                    json("id" to s.id, "isMe" to (s.id == u.id), "name" to s.name, "realName" to a.realName, "code" to a.code,
                        "avatar" to "${server.baseUrl}/img/avatar-${s.id}.png",
                        "openTickets" to tickets().count { ticketOf(it).let { t -> t.status != "closed" && t.assignedToId == s.id } })
                }
            },
        )
        get && path == "/api/support/stats" -> {
            val replies = firstReplyMinutes()
            val rated = tickets().mapNotNull { ticketOf(it).rating }
            val today = day(state.now())
            val closedAt = tickets().mapNotNull { ticketOf(it).closedAt?.let { at -> day(Instant.parse(at).toEpochMilli()) } }
            val openedAt = tickets().mapNotNull { threadOf(it).firstOrNull()?.let { m -> day(Instant.parse(m.at).toEpochMilli()) } }
            json("stats" to json(
                "avgFirstReplyMinutes" to if (replies.isEmpty()) null else replies.sum() / replies.size,
                "satisfaction" to if (rated.isEmpty()) null else json("percent" to rated.count { it == "good" } * 100 / rated.size),
                "closedToday" to closedAt.count { it == today },
                "days" to (6 downTo 0).map { today.minusDays(it.toLong()) }.map { d ->
                    json("label" to persianDigits("${d.monthValue}/${d.dayOfMonth}"), "opened" to openedAt.count { it == d }, "closed" to closedAt.count { it == d })
                },
                "byStatus" to STATUS_LABELS.map { (k, label) -> json("label" to label, "value" to tickets().count { ticketOf(it).status == k }) },
                "byCategory" to CATEGORY_LABELS.map { (k, label) -> json("label" to label, "value" to tickets().count { ticketOf(it).category == k }) },
            ))
        }
        get && path == "/api/support/tickets" -> {
            val status = query["status"] ?: "all"
            json("tickets" to tickets().filter { c ->
                val t = ticketOf(c)
                val j = ticketJson(c, u)
                (query["mine"] != "1" || t.assignedToId == u.id) && when (status) {
                    "open" -> t.status != "closed"
                    "closed" -> t.status == "closed"
                    "unanswered" -> t.status != "closed" && j.optBoolean("unanswered")
                    else -> true
                }
            }.sortedByDescending { threadOf(it).lastOrNull()?.at }.map { ticketJson(it, u) })
        }
        get && path == "/api/support/access-requests" ->
            json("canDecide" to (u.role == "admin"), "items" to state.accessRequests.sortedByDescending { it.id }.map { grantJson(it, u) })
        post && path == "/api/support/access-requests" -> {
            val subject = state.user(body.int("userId")) ?: throw ApiError(404, "کاربر پیدا نشد.", "NOT_FOUND")
            val kind = body.str("kind")?.takeIf { it == "chats" || it == "impersonate" } ?: throw ApiError(422, "نوع دسترسی نامعتبر است.", "BAD_KIND")
            val g = AccessGrant((state.accessRequests.maxOfOrNull { it.id } ?: 0) + 1, u.id, subject.id, kind, body.str("reason").orEmpty(),
                body.int("conversationId"), if (kind == "impersonate") "needs2fa" else "pending", createdAt = Instant.ofEpochMilli(state.now()).toString())
            state.accessRequests += g
            json("item" to grantJson(g, u))
        }
        post && path.matches(Regex("/api/support/access-requests/\\d+/decide")) -> {
            val g = state.accessRequests.firstOrNull { it.id == path.split('/')[4].toInt() } ?: throw ApiError(404, "درخواست پیدا نشد.", "NOT_FOUND")
            if (g.supportId == u.id && u.role != "admin") throw ApiError(403, "درخواست خودتان را نمی‌توانید تأیید کنید.", "OWN_REQUEST")
            if (g.status != "pending" && g.status != "needs2fa") throw ApiError(409, "دربارهٔ این درخواست پیش‌تر تصمیم گرفته شده است.", "DECIDED")
            val approve = body.optBoolean("approve")
            if (approve && g.status == "needs2fa") {
                val secret = state.user(g.userId)?.totpSecret
                val code = body.str("approvalCode")
                val now = state.now()
                if (secret == null || code == null || (-1..1).none { StubServer.totp(secret, now + it * 30_000L) == code }) {
                    throw ApiError(422, "کد تأیید کاربر درست نیست؛ دسترسی داده نشد.", "BAD_CODE")
                }
            }
            g.status = if (approve) "approved" else "rejected"
            if (approve) g.expiresAt = state.now() + GRANT_MINUTES * 60_000L
            json("item" to grantJson(g, u))
        }
        get && path == "/api/support/kb" -> json("items" to state.kbArticles.filter { it.audience == (query["audience"] ?: "public") }.map {
            json("id" to it.id, "title" to it.title, "excerpt" to it.excerpt, "categoryLabel" to it.category)
        })
        get && path.matches(Regex("/api/support/kb/\\d+")) -> {
            val a = state.kbArticles.firstOrNull { it.id == path.split('/')[4].toInt() } ?: throw ApiError(404, "مقاله پیدا نشد.", "NOT_FOUND")
            json("article" to json("id" to a.id, "title" to a.title, "body" to a.body, "categoryLabel" to a.category))
        }
        get && path == "/api/support/health" -> {
            val checks = state.healthChecks.map { json("key" to it.key, "label" to it.label, "ok" to it.ok, "detail" to it.detail) } +
                json("key" to "maintenance", "label" to "دسترس‌پذیری برنامه", "ok" to !state.maintenance,
                    "detail" to if (state.maintenance) "حالت نگهداری روشن است." else null)
            json("checks" to checks, "allOk" to checks.all { it.optBoolean("ok") })
        }
        else -> null
    }
}

/** Seed of the desk: `{"support": {"online", "agents", "tickets", "quickReplies", "accessRequests", "kb", "health"}}`. */
internal fun StubState.seedSupport(seed: JSONObject) {
    supportOnline = seed.optBoolean("online", true)
    seed.objects("agents").forEach { supportAgents += SupportAgent(it.getInt("userId"), it.getString("code"), it.getString("realName")) }
    seed.objects("tickets").forEach {
        supportTickets[it.getInt("chat")] = TicketState(it.getInt("chat"), it.optString("status", "open"), it.optString("priority", "normal"),
            it.str("category"), it.int("assignedTo"), closedAt = it.str("closedAt"), internalNote = it.str("internalNote"), rating = it.str("rating"))
    }
    seed.optJSONObject("quickReplies")?.let { q -> q.keys().forEach { quickReplySets[it] = q.strings(it) } }
    seed.objects("accessRequests").forEachIndexed { i, o ->
        accessRequests += AccessGrant(i + 1, o.getInt("supportId"), o.getInt("userId"), o.getString("kind"), o.optString("reason"),
            o.int("conversationId"), o.getString("status"), o.getString("createdAt"))
    }
    seed.objects("kb").forEachIndexed { i, o ->
        kbArticles += KbArticle(i + 1, o.getString("audience"), o.getString("title"), o.getString("excerpt"), o.getString("body"), o.str("category"))
    }
    seed.objects("health").forEach { healthChecks += HealthCheck(it.getString("key"), it.getString("label"), it.getBoolean("ok"), it.str("detail")) }
}
