// Stand-in for the agency part of the backend: a manager's agents with their credits, invites and join
// requests, credit allocation, offboarding (with its dry run), the agency profile, agency search and the
// invites a user received.
package ir.quanevik.stubs

import org.json.JSONObject

/** An agency; its agents are the users whose [User.agency] names it, its manager left out. */
data class Agency(
    val id: Int,
    var name: String,
    val ownerId: Int?,
    val profile: MutableMap<String, String> = mutableMapOf(),
    var tourCredits: Int = 0,
    var bumpCredits: Int = 0,
)

/** A pending invite from an agency to a phone ("invite"), or a user's request to join it ("request"). */
data class AgencyInvite(val id: Int, val agencyId: Int, val phone: String, val name: String?, val kind: String)

// An agent's tour and bump credits are the panel's Credits (PanelRoutes.kt).

private val PROFILE_FIELDS = listOf("phone", "email", "website", "license", "address", "description")

/** What a profile field must look like to be kept; a field without a rule takes any text. */
private val FIELD_RULES = mapOf(
    "phone" to Regex("0\\d{7,10}"),
    "email" to Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"),
    "website" to Regex("(https?://)?[\\w-]+(\\.[\\w-]+)+(/\\S*)?"),
)

internal fun agencyRoutes(call: Call): JSONObject? {
    val state = call.state
    val path = call.path
    fun match(pattern: String) = Regex(pattern).matchEntire(path)?.groupValues
    return when {
        call.get && path == "/api/agency/agents" -> state.managed(call.user()).let { a ->
            json(
                "agents" to state.agentsOf(a).map { u ->
                    val c = state.creditsOf(u.id)
                    json("id" to u.id, "name" to u.name, "phone" to u.phone, "avatarUrl" to "${call.server.baseUrl}/img/avatar-${u.id}.png",
                        "tourCredits" to c.tour, "bumpCredits" to c.bump)
                },
                "invites" to state.agencyInvites.filter { it.agencyId == a.id }
                    .map { json("id" to it.id, "phone" to it.phone, "name" to it.name, "kind" to it.kind) },
                "myTourCredits" to a.tourCredits,
                "myBumpCredits" to a.bumpCredits,
            )
        }
        call.post && path == "/api/agency/invites" -> {
            val a = state.managed(call.user())
            val phone = mobileOrThrow(call.body.str("phone"))
            if (state.agentsOf(a).any { it.phone == phone }) throw ApiError(409, "این شماره از قبل مشاور آژانس شماست.", "ALREADY_AGENT")
            if (state.agencyInvites.any { it.agencyId == a.id && it.phone == phone }) {
                throw ApiError(409, "برای این شماره دعوت یا درخواستی در انتظار است.", "ALREADY_INVITED")
            }
            val inv = AgencyInvite(state.nextInviteId(), a.id, phone, call.body.str("name")?.trim()?.ifEmpty { null }, "invite")
            state.agencyInvites += inv
            json("id" to inv.id)
        }
        call.post && match("/api/agency/invites/(\\d+)/(approve|cancel)") != null -> {
            val (_, id, action) = match("/api/agency/invites/(\\d+)/(approve|cancel)")!!
            val a = state.managed(call.user())
            val inv = state.agencyInvites.firstOrNull { it.id == id.toInt() && it.agencyId == a.id }
                ?: throw ApiError(404, "دعوت پیدا نشد.", "NOT_FOUND")
            if (action == "approve") {
                if (inv.kind != "request") throw ApiError(422, "فقط درخواست همکاری را می‌توان تأیید کرد.", "NOT_A_REQUEST")
                val u = state.userByPhone(inv.phone) ?: throw ApiError(404, "کاربر پیدا نشد.", "NOT_FOUND")
                if (u.agency != null) throw ApiError(409, "این کاربر عضو آژانس دیگری شده است.", "HAS_AGENCY")
                state.join(u, a)
            }
            state.agencyInvites.remove(inv)
            json("ok" to true)
        }
        call.post && match("/api/agency/agents/(\\d+)/credits") != null -> {
            val a = state.managed(call.user())
            val agent = state.agentOrThrow(a, match("/api/agency/agents/(\\d+)/credits")!![1].toInt())
            val tour = call.body.int("tour") ?: 0
            val bump = call.body.int("bump") ?: 0
            if (tour < 0 || bump < 0 || tour + bump == 0) throw ApiError(422, "تعداد اعتبار را وارد کنید.", "BAD_AMOUNT")
            if (tour > a.tourCredits || bump > a.bumpCredits) throw ApiError(422, "اعتبار آژانس کافی نیست.", "NOT_ENOUGH_CREDITS")
            a.tourCredits -= tour
            a.bumpCredits -= bump
            state.creditsOf(agent.id).apply { this.tour += tour; this.bump += bump }
            json("ok" to true)
        }
        call.post && match("/api/agency/agents/(\\d+)/offboard") != null -> {
            val a = state.managed(call.user())
            val agent = state.agentOrThrow(a, match("/api/agency/agents/(\\d+)/offboard")!![1].toInt())
            val to = call.body.int("toUserId")?.let { id ->
                state.agentsOf(a).firstOrNull { it.id == id && it.id != agent.id }?.id
                    ?: throw ApiError(422, "گیرنده باید مشاور دیگری از همین آژانس باشد.", "BAD_RECIPIENT")
            } ?: a.ownerId ?: throw ApiError(422, "آژانس مدیری برای تحویل فایل‌ها ندارد.", "BAD_RECIPIENT")
            if (call.body.str("reason") !in setOf("resign", "dismiss", "transfer")) throw ApiError(422, "علت خروج نامعتبر است.", "BAD_REASON")
            val listings = state.listings.filter { it.agentId == agent.id }
            val chats = state.conversations.filter { agent.id in it.members }
            if (!call.body.optBoolean("dryRun")) {
                state.listings.replaceAll { if (it.agentId == agent.id) it.copy(agentId = to) else it }
                state.conversations.replaceAll { c ->
                    if (agent.id in c.members && to !in c.members) c.copy(members = c.members - agent.id + to) else c
                }
                // The agent's unused credits go back to the agency.
                state.credits.remove(agent.id)?.let { a.tourCredits += it.tour; a.bumpCredits += it.bump }
                agent.agency = null
                if (agent.role == "agent") agent.role = "user"
            }
            json(
                "listings" to listings.size,
                "leads" to chats.count { it.listingId != null },
                "conversations" to chats.count { it.listingId == null },
            )
        }
        path == "/api/agency" && call.get -> json("agency" to state.managed(call.user()).toJson())
        path == "/api/agency" && call.post -> {
            val a = state.managed(call.user())
            val b = call.body
            val name = b.str("name")?.trim()
            if (name.isNullOrEmpty()) throw ApiError(422, "نام آژانس را وارد کنید.", "NAME_REQUIRED")
            state.users.filter { it.agency == a.name }.forEach { it.agency = name }
            a.name = name
            // A field that fails its rule, or one the server does not know, is left as it was and reported.
            val ignored = b.keys().asSequence().filter { it != "name" && it !in PROFILE_FIELDS }.toMutableList()
            PROFILE_FIELDS.filter { b.has(it) }.forEach { key ->
                // Only the phone, a number by nature, has its digits made Latin; free text is kept as typed.
                val value = b.str(key)?.trim()?.let { if (key == "phone") latinDigits(it) else it }?.takeIf { it.isNotEmpty() }
                when {
                    value == null -> a.profile.remove(key)
                    FIELD_RULES[key]?.matches(value.filterNot { key == "phone" && (it == '-' || it == ' ') }) == false -> ignored += key
                    else -> a.profile[key] = value
                }
            }
            json("agency" to a.toJson(), "ignored" to ignored)
        }
        call.get && path == "/api/agencies" -> {
            call.user()
            val q = call.query["q"]?.trim().orEmpty()
            json("items" to state.agencies.filter { q in it.name }.map { json("id" to it.id, "name" to it.name) })
        }
        call.post && match("/api/agencies/(\\d+)/join") != null -> {
            val u = call.user()
            val a = state.agencies.firstOrNull { it.id == match("/api/agencies/(\\d+)/join")!![1].toInt() }
                ?: throw ApiError(404, "آژانس پیدا نشد.", "NOT_FOUND")
            if (u.agency != null) throw ApiError(409, "شما عضو یک آژانس هستید.", "HAS_AGENCY")
            if (state.agencyInvites.any { it.agencyId == a.id && it.phone == u.phone }) {
                throw ApiError(409, "درخواست شما قبلاً فرستاده شده است.", "ALREADY_REQUESTED")
            }
            state.agencyInvites += AgencyInvite(state.nextInviteId(), a.id, u.phone, u.name, "request")
            json("ok" to true)
        }
        call.get && path == "/api/me/agency-invites" -> {
            val u = call.user()
            json(
                "items" to state.agencyInvites.filter { it.kind == "invite" && it.phone == u.phone }.map { inv ->
                    json("id" to inv.id, "agencyName" to state.agencies.firstOrNull { it.id == inv.agencyId }?.name)
                },
            )
        }
        call.post && match("/api/me/agency-invites/(\\d+)/accept") != null -> {
            val u = call.user()
            val id = match("/api/me/agency-invites/(\\d+)/accept")!![1].toInt()
            val inv = state.agencyInvites.firstOrNull { it.id == id && it.kind == "invite" && it.phone == u.phone }
                ?: throw ApiError(404, "دعوت پیدا نشد.", "NOT_FOUND")
            val a = state.agencies.first { it.id == inv.agencyId }
            if (u.agency != null && u.agency != a.name) throw ApiError(409, "شما عضو آژانس دیگری هستید.", "HAS_AGENCY")
            state.join(u, a)
            state.agencyInvites.remove(inv)
            json("ok" to true)
        }
        else -> null
    }
}

/** The agency [u] manages, or a 403. */
private fun StubState.managed(u: User): Agency =
    agencies.firstOrNull { it.ownerId == u.id } ?: throw ApiError(403, "این بخش فقط برای مدیر آژانس است.", "FORBIDDEN")

private fun StubState.agentsOf(a: Agency): List<User> = users.filter { it.agency == a.name && it.id != a.ownerId }

private fun StubState.agentOrThrow(a: Agency, id: Int): User =
    agentsOf(a).firstOrNull { it.id == id } ?: throw ApiError(404, "مشاور پیدا نشد.", "NOT_FOUND")

private fun StubState.creditsOf(userId: Int): Credits = credits.getOrPut(userId) { Credits() }

private fun StubState.nextInviteId(): Int = (agencyInvites.maxOfOrNull { it.id } ?: 0) + 1

/** [u] becomes one of [a]'s agents. */
private fun StubState.join(u: User, a: Agency) {
    u.agency = a.name
    if (u.role == "user") u.role = "agent"
}

private fun Agency.toJson(): JSONObject = json("id" to id, "name" to name, *profile.map { it.key to it.value }.toTypedArray())

private fun mobileOrThrow(raw: String?): String {
    val digits = latinDigits(raw.orEmpty()).filterNot { it == ' ' || it == '-' }
    if (!digits.matches(Regex("09\\d{9}"))) throw ApiError(422, "شمارهٔ موبایل نامعتبر است.", "INVALID_PHONE")
    return digits
}

internal fun StubState.seedAgencies(seed: JSONObject) {
    seed.objects("agencies").forEach { o ->
        agencies += Agency(
            o.getInt("id"), o.getString("name"), o.int("ownerId"),
            PROFILE_FIELDS.filter { o.has(it) }.associateWith { o.getString(it) }.toMutableMap(),
            o.optInt("tourCredits"), o.optInt("bumpCredits"),
        )
    }
}
