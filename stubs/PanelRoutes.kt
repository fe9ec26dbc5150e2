// Stand-in for the server's seller panel: dashboard, my listings and their bump, 360° tour request,
// assignment and collaborators; leads with stages and notes; plans and credits (paid only through
// the gateway, which never pays); the wallet with its top-up; collaborations offered to the user.
package ir.quanevik.stubs

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Lead(
    val id: Int,
    val listingId: Int,
    val name: String,
    val phone: String,
    val message: String?,
    val type: String?,
    var stage: String,
    val createdAtText: String,
)

data class LeadNote(val id: Int, val leadId: Int, val text: String, val auto: Boolean, val author: String?, val atText: String)

data class Plan(
    val id: Int,
    val name: String,
    val description: String,
    val price: Long,
    val durationDays: Int,
    val listingLimit: Int?,
    val tourCredits: Int,
    val bumpCredits: Int,
)

/** Credits a user holds apart from what paid purchases add; spending takes from here. */
data class Credits(var tour: Int = 0, var bump: Int = 0)

data class WalletTx(val id: Int, val userId: Int, val amount: Long, val kind: String, val description: String, val createdAtText: String)

/** A listing shared with [userId] by its owner, with their share of the commission. */
data class Collab(
    val id: Int,
    val listingId: Int,
    val userId: Int,
    val sharePercent: Int,
    val canEdit: Boolean,
    var status: String = "pending",
)

private val STAGES = listOf(
    "new" to "جدید", "contacted" to "تماس گرفته شد", "visit" to "بازدید", "negotiating" to "در حال مذاکره",
    "won" to "قرارداد بسته شد", "lost" to "منصرف شد",
)
private const val BUMP_COOLDOWN_MS = 24 * 3600_000L
private const val BUMP_PRICE = 50_000L
private const val TOUR_PRICE = 300_000L
private const val MIN_TOPUP = 50_000L
private const val MAX_TOPUP = 10_000_000L

internal fun StubState.seedPanel(panel: JSONObject) {
    panel.objects("plans").forEach {
        plans += Plan(
            it.getInt("id"), it.getString("name"), it.optString("description"), it.getLong("price"),
            it.getInt("durationDays"), it.int("listingLimit"), it.optInt("tourCredits"), it.optInt("bumpCredits"),
        )
    }
    panel.objects("credits").forEach { credits[it.getInt("userId")] = Credits(it.optInt("tour"), it.optInt("bump")) }
    panel.objects("leads").forEach {
        leads += Lead(
            it.getInt("id"), it.getInt("listingId"), it.getString("name"), it.getString("phone"), it.str("message"),
            it.str("type"), it.optString("stage", "new"), it.optString("createdAtText"),
        )
    }
    panel.objects("wallet").forEach {
        walletTx += WalletTx(
            it.getInt("id"), it.getInt("userId"), it.getLong("amount"), it.getString("kind"),
            it.getString("description"), it.optString("createdAtText"),
        )
    }
}

private val LEAD_PATH = Regex("/api/panel/leads/(\\d+)/(stage|notes)")
private val LISTING_PATH = Regex("/api/panel/listings/(\\d+)/(bump|virtual-tour|assign|collaborators)(?:/(\\d+)/remove)?")
private val RESPOND_PATH = Regex("/api/collaborations/(\\d+)/respond")

internal fun panelRoutes(call: Call): JSONObject? {
    val path = call.path
    LEAD_PATH.matchEntire(path)?.let { m ->
        val lead = call.myLead(m.groupValues[1].toInt())
        return when {
            m.groupValues[2] == "stage" && call.post -> call.setStage(lead)
            m.groupValues[2] == "notes" && call.get -> json("items" to call.state.leadNotes.filter { it.leadId == lead.id }.map { it.toJson() })
            m.groupValues[2] == "notes" && call.post -> {
                val text = call.body.str("text")?.trim().orEmpty()
                if (text.isEmpty()) throw ApiError(422, "متن یادداشت خالی است.", "BAD_REQUEST")
                call.addNote(lead, text, auto = false, author = call.user().name).toJson()
            }
            else -> null
        }
    }
    LISTING_PATH.matchEntire(path)?.let { m ->
        val listing = call.myListing(m.groupValues[1].toInt())
        return when (m.groupValues[2]) {
            "bump" -> if (call.post) call.bump(listing) else null
            "virtual-tour" -> if (call.post) call.requestTour(listing) else null
            "assign" -> if (call.post) call.assign(listing) else null
            else -> when {
                m.groupValues[3].isNotEmpty() && call.post -> {
                    call.state.collabs.removeAll { it.listingId == listing.id && it.userId == m.groupValues[3].toInt() }
                    json("ok" to true)
                }
                call.get -> json("items" to call.state.collabs.filter { it.listingId == listing.id }.map { c ->
                    json("id" to c.id, "userId" to c.userId, "name" to call.state.user(c.userId)?.name, "sharePercent" to c.sharePercent, "status" to c.status)
                })
                call.post -> call.invite(listing)
                else -> null
            }
        }
    }
    RESPOND_PATH.matchEntire(path)?.let { m ->
        if (!call.post) return null
        val c = call.state.collabs.firstOrNull { it.id == m.groupValues[1].toInt() && it.userId == call.user().id }
            ?: throw ApiError(404, "دعوت پیدا نشد.", "NOT_FOUND")
        if (c.status != "pending") throw ApiError(409, "به این دعوت پیش‌تر پاسخ داده‌اید.", "ALREADY_ANSWERED")
        c.status = if (call.body.optBoolean("accept")) "accepted" else "declined"
        return json("status" to c.status)
    }
    return when {
        call.get && path == "/api/panel" -> call.dashboard()
        call.get && path == "/api/panel/listings" -> json("items" to call.mine().map { call.listingJson(it) })
        call.get && path == "/api/panel/leads" -> run {
            val mine = call.myLeads()
            json(
                "items" to mine.map { call.leadJson(it) },
                "stages" to STAGES.map { (value, label) -> json("value" to value, "label" to label) },
                "counts" to JSONObject().apply { STAGES.forEach { (value, _) -> put(value, mine.count { it.stage == value }) } },
            )
        }
        call.get && path == "/api/panel/packages" -> call.packages()
        call.get && path == "/api/wallet" -> call.wallet()
        call.post && path == "/api/wallet/topup" -> {
            val amount = call.body.long("amount") ?: 0
            if (amount !in MIN_TOPUP..MAX_TOPUP) throw ApiError(422, "مبلغ شارژ خارج از بازهٔ مجاز است.", "BAD_AMOUNT")
            call.server.pay(call.user(), "topup:$amount")
        }
        call.get && path == "/api/collaborations" -> json("items" to call.state.collabs.filter { it.userId == call.user().id }.map { c ->
            val l = call.state.listing(c.listingId)
            json(
                "id" to c.id, "title" to l?.title, "slug" to l?.slug, "ownerName" to call.state.user(l?.agentId)?.name,
                "sharePercent" to c.sharePercent, "canEdit" to c.canEdit, "status" to c.status,
            )
        })
        else -> null
    }
}

private fun Call.mine() = state.listings.filter { it.agentId == user().id }.sortedByDescending { it.createdAt }

private fun Call.myListing(id: Int) = mine().firstOrNull { it.id == id } ?: throw ApiError(404, "آگهی پیدا نشد.", "NOT_FOUND")

private fun Call.myLeads() = mine().map { it.id }.toSet().let { ids -> state.leads.filter { it.listingId in ids } }

private fun Call.myLead(id: Int) = myLeads().firstOrNull { it.id == id } ?: throw ApiError(404, "استعلام پیدا نشد.", "NOT_FOUND")

/** Paid gateway payments of the user for [prefix] (`plan:`, `credit:tour:`...), with what follows it. */
private fun Call.paid(prefix: String) =
    state.payments.filter { it.userId == user().id && it.paid && it.item.startsWith(prefix) }.map { it.item.removePrefix(prefix) }

private fun Call.paidPlans() = paid("plan:").mapNotNull { id -> state.plans.firstOrNull { it.id.toString() == id } }

private fun Call.credits() = state.credits.getOrPut(user().id) { Credits() }

private fun Call.tourCredits() = credits().tour + paidPlans().sumOf { it.tourCredits } + paid("credit:tour:").sumOf { it.toInt() }

private fun Call.bumpCredits() = credits().bump + paidPlans().sumOf { it.bumpCredits } + paid("credit:bump:").sumOf { it.toInt() }

private fun Call.walletBalance(): Long =
    state.walletTx.filter { it.userId == user().id }.sumOf { if (it.kind == "topup") it.amount else -it.amount } +
        paid("topup:").sumOf { it.toLong() }

private fun Call.dashboard(): JSONObject {
    val u = user()
    val mine = mine()
    val leads = myLeads()
    val plan = paidPlans().lastOrNull()
    return json(
        "role" to u.role, "isStaff" to (u.role == "support"),
        "stats" to json(
            "favorites" to state.favoritesOf(u.id).size,
            "unreadNotifications" to state.notices.count { it.userId == u.id && !it.read },
            "listings" to mine.size, "published" to mine.size, "pending" to 0,
            "leads" to leads.size, "newLeads" to leads.count { it.stage == "new" }, "bookedTours" to 0,
        ),
        "credits" to json("tour" to tourCredits(), "bump" to bumpCredits()),
        "agency" to u.agency?.let { json("name" to it, "status" to "active") },
        "activeSubscription" to plan?.let { json("planName" to it.name, "endsAtText" to "${persianDigits(it.durationDays.toString())} روز دیگر", "daysLeft" to it.durationDays) },
        "walletBalance" to walletBalance(),
    )
}

private fun Call.listingJson(l: Listing): JSONObject {
    val cooldown = state.bumpedAt[l.id]?.let { (it + BUMP_COOLDOWN_MS - state.now()).coerceAtLeast(0) } ?: 0
    return json(
        "id" to l.id, "slug" to l.slug, "title" to l.title, "referenceCode" to "QV-%05d".format(l.id),
        "status" to "published", "statusText" to "منتشر شده",
        "typeName" to state.categories.firstOrNull { it.slug == l.category }?.name,
        "priceLines" to server.priceLines(l), "bedrooms" to l.bedrooms, "areaBuilt" to l.areaBuilt,
        "city" to l.city, "district" to l.district, "coverImage" to "${server.baseUrl}/img/${l.slug}.png",
        "has360" to l.has360, "virtualTourStatus" to if (l.id in state.tourRequests) "requested" else null,
        "canBump" to (cooldown == 0L && bumpCredits() > 0), "bumpCooldownSeconds" to cooldown / 1000,
        "createdAtText" to persianDigits(l.createdAt.take(10)),
        "ownerName" to state.user(state.assignees[l.id])?.name,
    )
}

private fun Call.leadJson(lead: Lead): JSONObject {
    val l = state.listing(lead.listingId)
    return json(
        "id" to lead.id, "name" to lead.name, "phone" to lead.phone, "message" to lead.message, "type" to lead.type,
        "stage" to lead.stage, "stageText" to STAGES.first { it.first == lead.stage }.second,
        "agentName" to state.user(state.assignees[lead.listingId] ?: l?.agentId)?.name,
        "property" to l?.let { json("title" to it.title) }, "createdAtText" to lead.createdAtText,
    )
}

private fun Call.setStage(lead: Lead): JSONObject {
    val stage = STAGES.firstOrNull { it.first == body.str("stage") } ?: throw ApiError(422, "مرحلهٔ نامعتبر.", "BAD_STAGE")
    lead.stage = stage.first
    addNote(lead, "مرحله به «${stage.second}» تغییر کرد.", auto = true, author = null)
    return leadJson(lead)
}

private fun Call.addNote(lead: Lead, text: String, auto: Boolean, author: String?): LeadNote =
    LeadNote(
        (state.leadNotes.maxOfOrNull { it.id } ?: 0) + 1, lead.id, text, auto, author,
        persianDigits(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(state.now()))),
    ).also { state.leadNotes += it }

private fun LeadNote.toJson() = json("id" to id, "text" to text, "auto" to auto, "author" to author, "atText" to atText)

private fun Call.bump(l: Listing): JSONObject {
    val last = state.bumpedAt[l.id]
    if (last != null && state.now() - last < BUMP_COOLDOWN_MS) throw ApiError(429, "این آگهی به‌تازگی نردبان شده است.", "COOLDOWN")
    if (bumpCredits() <= 0) throw ApiError(402, "اعتبار نردبان ندارید.", "NO_CREDIT")
    credits().bump--
    state.bumpedAt[l.id] = state.now()
    return json("ok" to true)
}

private fun Call.requestTour(l: Listing): JSONObject {
    if (l.has360 || l.id in state.tourRequests) throw ApiError(409, "برای این آگهی تور ۳۶۰ هست یا درخواستش ثبت شده.", "EXISTS")
    if (tourCredits() <= 0) throw ApiError(402, "اعتبار تور ۳۶۰ ندارید؛ از بخش پکیج‌ها اعتبار بخرید.", "NO_CREDIT")
    credits().tour--
    state.tourRequests += l.id
    return json("status" to "requested")
}

private fun Call.assign(l: Listing): JSONObject {
    val agency = user().agency
    val to = state.userByPhone(latinDigits(body.str("phone").orEmpty()).trim())
    if (agency == null || to == null || to.agency != agency) throw ApiError(422, "این شماره مشاور آژانس شما نیست.", "NOT_AGENT")
    state.assignees[l.id] = to.id
    return json("ownerName" to to.name)
}

private fun Call.invite(l: Listing): JSONObject {
    val to = state.userByPhone(latinDigits(body.str("phone").orEmpty()).trim())
        ?: throw ApiError(404, "کاربری با این شماره پیدا نشد.", "NOT_FOUND")
    val share = body.int("sharePercent") ?: 50
    if (to.id == user().id) throw ApiError(422, "نمی‌توانید خودتان را دعوت کنید.", "SELF")
    if (share !in 1..99) throw ApiError(422, "سهم باید بین ۱ تا ۹۹ درصد باشد.", "BAD_SHARE")
    if (state.collabs.any { it.listingId == l.id && it.userId == to.id && it.status != "declined" }) {
        throw ApiError(409, "این همکار پیش‌تر دعوت شده است.", "EXISTS")
    }
    val c = Collab((state.collabs.maxOfOrNull { it.id } ?: 0) + 1, l.id, to.id, share, body.optBoolean("canEdit"))
    state.collabs += c
    return json("id" to c.id, "status" to c.status)
}

private fun Call.packages(): JSONObject = json(
    "plans" to state.plans.map { p ->
        json(
            "id" to p.id, "name" to p.name, "description" to p.description, "kind" to "subscription", "price" to p.price,
            "durationDays" to p.durationDays, "listingLimit" to p.listingLimit, "tourCredits" to p.tourCredits,
            "bumpCredits" to p.bumpCredits, "buyable" to true,
        )
    },
    "credits" to json("tour" to tourCredits(), "bump" to bumpCredits()),
    "prices" to json("bump" to BUMP_PRICE, "tour" to TOUR_PRICE),
    "canBuy" to true,
    "subscriptions" to paidPlans().map { json("planName" to it.name, "endsAtText" to "${persianDigits(it.durationDays.toString())} روز دیگر", "daysLeft" to it.durationDays) },
    "currencyLabel" to "تومان",
)

private fun Call.wallet(): JSONObject {
    val u = user()
    val topups = state.payments.filter { it.userId == u.id && it.paid && it.item.startsWith("topup:") }
        .map { json("id" to 100_000 + it.id, "amount" to it.item.removePrefix("topup:").toLong(), "kind" to "topup", "description" to "شارژ از درگاه", "createdAtText" to "") }
    return json(
        "balance" to walletBalance(), "minTopup" to MIN_TOPUP, "maxTopup" to MAX_TOPUP,
        "presets" to listOf(100_000L, 500_000L, 1_000_000L),
        "transactions" to topups.reversed() + state.walletTx.filter { it.userId == u.id }.reversed().map {
            json("id" to it.id, "amount" to it.amount, "kind" to it.kind, "description" to it.description, "createdAtText" to it.createdAtText)
        },
    )
}
