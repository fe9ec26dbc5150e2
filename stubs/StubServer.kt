// Stand-in for the app's backend server (https://chat-platform.example) and its payment gateway, which never
// pays: an in-memory API on loopback, seeded from seed.json, used by the tests and the launcher.
package ir.quanevik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

data class User(
    val id: Int,
    var name: String,
    val phone: String,
    var role: String = "user",
    var verified: Boolean = false,
    var agency: String? = null,
    var totpSecret: String? = null,
    val recoveryCodes: MutableSet<String> = mutableSetOf(),
)

data class Category(val slug: String, val name: String, val icon: String)

data class Page(val key: String, val title: String, val body: String)

data class Contact(val phone: String, val email: String, val website: String, val siteTitle: String)

/** A listing. Fields the server filters or computes on are typed; other detail keys ride along in [extra]. */
data class Listing(
    val id: Int,
    val slug: String,
    val title: String,
    val dealType: String,
    val category: String,
    val city: String,
    val district: String = "",
    val price: Long? = null, // sale price
    val deposit: Long? = null, // rahn
    val rent: Long? = null, // monthly ejare
    val bedrooms: Int? = null,
    val bathrooms: Int? = null,
    val areaBuilt: Int? = null,
    val parking: Int = 0,
    val elevator: Boolean = false,
    val storage: Boolean = false,
    val balcony: Boolean = false,
    val has360: Boolean = false,
    val featured: Boolean = false,
    val label: String? = null, // urgent | belowMarket | new
    val createdAt: String = "", // ISO-8601, compared as text
    val description: String = "",
    val agentId: Int? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val extra: JSONObject = JSONObject(),
) {
    /** The number price filters and sorting use: the sale price, or the deposit of a rental. */
    val numericPrice: Long? get() = price ?: deposit?.takeIf { it > 0 }
}

data class Ticket(val userId: Int, val expiresAt: Long, var failures: Int = 0)

/** A notification for one user; push polls hand out those after the app's cursor. */
data class Notice(val id: Int, val userId: Int, val title: String, val body: String? = null, val href: String? = null, var read: Boolean = false)

/** A chat thread; per member: the newest message read, when they last read, when they last typed. */
data class Conversation(
    val id: Int,
    val members: Set<Int>,
    val listingId: Int?,
    val lastRead: MutableMap<Int, Int> = mutableMapOf(),
    val seenAt: MutableMap<Int, String> = mutableMapOf(),
    val typingAt: MutableMap<Int, Long> = mutableMapOf(),
)

data class Device(val userId: Int, val store: String, val enabled: Boolean, val instant: Boolean, val brand: String)

/** A gateway payment. The stand-in gateway never pays: only a test sets [paid]. */
data class Payment(val id: Int, val userId: Int, val item: String, var paid: Boolean = false)

/**
 * Everything the server knows. Handlers run under `synchronized(state)`; a test that changes
 * state while requests may be in flight should do the same.
 */
class StubState(
    val users: MutableList<User>,
    val listings: MutableList<Listing>,
    val categories: MutableList<Category>,
    val pages: MutableList<Page>,
    var contact: Contact,
) {
    val sessions: MutableMap<String, Int> = mutableMapOf()
    val otpCodes: MutableMap<String, String> = mutableMapOf()
    val otpSentAt: MutableMap<String, Long> = mutableMapOf()
    val otpFailures: MutableMap<String, Int> = mutableMapOf()
    val tickets: MutableMap<String, Ticket> = mutableMapOf()
    val favorites: MutableMap<Int, MutableSet<Int>> = mutableMapOf()
    val notices: MutableList<Notice> = mutableListOf()
    val conversations: MutableList<Conversation> = mutableListOf()
    val devices: MutableMap<String, Device> = mutableMapOf()
    val payments: MutableList<Payment> = mutableListOf()
    // Search (area 6): the users' saved searches.
    val savedSearches: MutableList<SavedSearch> = mutableListOf()

    // Listing detail (area 5): building projects as the seed gives them, and reviews of agents.
    val projects: MutableList<JSONObject> = mutableListOf()
    val reviews: MutableList<Review> = mutableListOf()

    // Account and content (area 12): blog posts as the seed gives them, phone-verification codes by user.
    val posts: MutableList<JSONObject> = mutableListOf()
    val verifyCodes: MutableMap<Int, String> = mutableMapOf()

    // chat (ChatRoutes.kt)
    val messages: MutableList<Message> = mutableListOf()
    val uploads: MutableList<Upload> = mutableListOf()
    val reports: MutableList<Report> = mutableListOf()
    val listingFeedback: MutableMap<Pair<Int, Int>, String> = mutableMapOf()

    // Seller panel (PanelRoutes.kt): leads and their notes, plans, credits, bumps, tour requests,
    // assignments, wallet history and collaborations.
    val leads: MutableList<Lead> = mutableListOf()
    val leadNotes: MutableList<LeadNote> = mutableListOf()
    val plans: MutableList<Plan> = mutableListOf()
    val credits: MutableMap<Int, Credits> = mutableMapOf()
    val bumpedAt: MutableMap<Int, Long> = mutableMapOf()
    val tourRequests: MutableSet<Int> = mutableSetOf()
    val assignees: MutableMap<Int, Int> = mutableMapOf()
    val walletTx: MutableList<WalletTx> = mutableListOf()
    val collabs: MutableList<Collab> = mutableListOf()
    // Chat groups (GroupRoutes.kt): by conversation id.
    val groups: MutableMap<Int, Group> = mutableMapOf()
    // Tours (area 9, ToursRoutes.kt): slots, bookings, weekly rules, days off; one id counter for all four.
    val tourSlots: MutableList<TourSlot> = mutableListOf()
    val tourBookings: MutableList<TourBooking> = mutableListOf()
    val tourRules: MutableList<AvailabilityRule> = mutableListOf()
    val timeOffs: MutableList<TimeOff> = mutableListOf()
    var tourIds: Int = 0
    // agency (AgencyRoutes.kt): agencies, their pending invites and join requests; agents' credits are [credits].
    val agencies: MutableList<Agency> = mutableListOf()
    val agencyInvites: MutableList<AgencyInvite> = mutableListOf()

    // Listing form (ListingFormRoutes.kt): the places reverse geocoding answers with.
    val places: MutableList<Place> = mutableListOf()

    // Support desk (SupportRoutes.kt): agents, ticket state by conversation, quick replies by role,
    // access requests, knowledge base and service checks.
    var supportOnline: Boolean = true
    val supportAgents: MutableList<SupportAgent> = mutableListOf()
    val supportTickets: MutableMap<Int, TicketState> = mutableMapOf()
    val quickReplySets: MutableMap<String, List<String>> = mutableMapOf()
    val accessRequests: MutableList<AccessGrant> = mutableListOf()
    val kbArticles: MutableList<KbArticle> = mutableListOf()
    val healthChecks: MutableList<HealthCheck> = mutableListOf()

    var maintenance: Boolean = false
    var maintenanceMessage: String = "در حال به‌روزرسانی سرور هستیم؛ کمی بعد سر بزنید."
    var latestVersion: String = "3.0.0"
    var updateAvailable: Boolean = false
    var updateRequired: Boolean = false
    /** What `/download/app.apk` serves: stand-in bytes for the release package; null answers 404. */
    var updatePackage: ByteArray? = "stand-in release package".toByteArray()

    /** Clock used for code and ticket expiry; tests may replace it to move time forward. */
    var now: () -> Long = System::currentTimeMillis

    fun user(id: Int?): User? = users.firstOrNull { it.id == id }
    fun userByPhone(phone: String): User? = users.firstOrNull { it.phone == phone }
    fun listing(id: Int): Listing? = listings.firstOrNull { it.id == id }
    fun favoritesOf(userId: Int): MutableSet<Int> = favorites.getOrPut(userId) { linkedSetOf() }

    companion object {
        private val LISTING_KEYS = setOf(
            "id", "slug", "title", "dealType", "category", "city", "district", "price", "deposit", "rent",
            "bedrooms", "bathrooms", "areaBuilt", "parking", "elevator", "storage", "balcony", "has360",
            "featured", "label", "createdAt", "description", "agentId", "lat", "lng",
        )

        fun fromSeed(seed: JSONObject): StubState {
            val users = seed.objects("users").map { u ->
                User(
                    id = u.getInt("id"), name = u.getString("name"), phone = u.getString("phone"),
                    role = u.optString("role", "user"), verified = u.optBoolean("verified"), agency = u.str("agency"),
                    totpSecret = u.str("totpSecret"), recoveryCodes = u.strings("recoveryCodes").toMutableSet(),
                )
            }
            val listings = seed.objects("listings").map { o ->
                Listing(
                    id = o.getInt("id"), slug = o.getString("slug"), title = o.getString("title"),
                    dealType = o.getString("dealType"), category = o.getString("category"),
                    city = o.getString("city"), district = o.optString("district"),
                    price = o.long("price"), deposit = o.long("deposit"), rent = o.long("rent"),
                    bedrooms = o.int("bedrooms"), bathrooms = o.int("bathrooms"), areaBuilt = o.int("areaBuilt"),
                    parking = o.optInt("parking"), elevator = o.optBoolean("elevator"),
                    storage = o.optBoolean("storage"), balcony = o.optBoolean("balcony"),
                    has360 = o.optBoolean("has360"), featured = o.optBoolean("featured"), label = o.str("label"),
                    createdAt = o.optString("createdAt"), description = o.optString("description"),
                    agentId = o.int("agentId"), lat = o.double("lat"), lng = o.double("lng"),
                    extra = JSONObject().apply { o.keys().forEach { if (it !in LISTING_KEYS) put(it, o.get(it)) } },
                )
            }
            return StubState(
                users = users.toMutableList(),
                listings = listings.toMutableList(),
                categories = seed.objects("categories")
                    .map { Category(it.getString("slug"), it.getString("name"), it.getString("icon")) }
                    .toMutableList(),
                pages = seed.objects("pages")
                    .map { Page(it.getString("key"), it.getString("title"), it.getString("body")) }
                    .toMutableList(),
                contact = with(seed.getJSONObject("contact")) {
                    Contact(getString("phone"), getString("email"), getString("website"), getString("siteTitle"))
                },
            ).apply {
                seed.objects("users").forEach { u ->
                    favoritesOf(u.getInt("id")).addAll(u.strings("favorites").map(String::toInt))
                }
                projects += seed.objects("projects")
                posts += seed.objects("posts")
                seed.objects("reviews").forEachIndexed { i, r ->
                    reviews += Review(i + 1, r.getString("targetType"), r.getInt("targetId"), r.getInt("userId"),
                        r.getInt("rating"), r.optString("text"), r.optString("dateText"))
                }
                seedChats(seed)
                seedPanel(seed.optJSONObject("panel") ?: JSONObject())
                seed.objects("tourRules").forEach { r ->
                    tourRules += AvailabilityRule(++tourIds, r.getInt("agentId"), r.getInt("weekday"), r.getString("start"),
                        r.getString("end"), r.getInt("minutes"), r.int("propertyId"), r.optString("mode", "inPerson"), r.optInt("capacity", 1))
                }
                seedAgencies(seed)
                seedPlaces(seed)
                seedSupport(seed.optJSONObject("support") ?: JSONObject())
            }
        }
    }
}

/** One request as an area's routes (in their own file beside this one) see it. */
class Call(
    val server: StubServer,
    val state: StubState,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    private val readBody: () -> JSONObject,
    private val signedIn: () -> User,
    /** The caller's session token, if any. */
    val token: String? = null,
) {
    val get get() = method == "GET"
    val post get() = method == "POST"
    val body: JSONObject get() = readBody()

    /** The signed-in caller, or a 401. */
    fun user(): User = signedIn()
}

/** Each area's routes: an answer for the calls it serves, null for the rest. */
private val AREA_ROUTES: List<(Call) -> JSONObject?> = listOf(
    ::detailRoutes,
    ::searchRoutes,
    ::chatRoutes,
    ::panelRoutes,
    ::groupRoutes,
    ::toursRoutes,
    ::agencyRoutes,
    ::listingFormRoutes,
    ::supportRoutes,
    ::accountRoutes,
)

/** A failure answered as `{"error": message, "code": code}` with the given 4xx status. */
class ApiError(val status: Int, override val message: String, val code: String) : Exception(message)

/**
 * The server: `StubServer.start()` serves on `baseUrl` until `stop()`; call `stop()` when done, since the
 * JDK's dispatcher thread keeps the JVM alive. Every answer is JSON except `/tiles/...`, `/img/...`,
 * uploaded `/files/...` and the release package at `/download/app.apk`.
 */
class StubServer private constructor(
    private val http: HttpServer,
    private val executor: ExecutorService,
    val state: StubState,
) {
    val baseUrl: String = "http://127.0.0.1:${http.address.port}"

    private val random = SecureRandom()
    private val placeholderPng: ByteArray = resource("/placeholder.png").readBytes()

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            if (ex.requestMethod == "GET" && (path.startsWith("/tiles/") || path.startsWith("/img/"))) {
                send(ex, 200, "image/png", placeholderPng)
            } else if (ex.requestMethod == "GET" && path.startsWith("/files/")) {
                val up = synchronized(state) { state.uploads.firstOrNull { it.id == path.removePrefix("/files/").toIntOrNull() } }
                if (up == null) sendJson(ex, 404, json("error" to "فایل پیدا نشد.", "code" to "NOT_FOUND")) else send(ex, 200, up.mime, up.bytes)
            } else if (ex.requestMethod == "GET" && path == "/download/app.apk") {
                val bytes = synchronized(state) { state.updatePackage }
                if (bytes == null) sendJson(ex, 404, json("error" to "فایل پیدا نشد.", "code" to "NOT_FOUND"))
                else send(ex, 200, "application/vnd.android.package-archive", bytes)
            } else {
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                sendJson(ex, 200, synchronized(state) { route(ex, path.trimEnd('/'), body) })
            }
        } catch (e: ApiError) {
            sendJson(ex, e.status, json("error" to e.message, "code" to e.code))
        } catch (e: Exception) {
            e.printStackTrace()
            sendJson(ex, 500, json("error" to "خطای داخلی سرور.", "code" to "INTERNAL"))
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, path: String, rawBody: String): JSONObject {
        val get = ex.requestMethod == "GET"
        val post = ex.requestMethod == "POST"
        val body by lazy {
            try {
                JSONObject(rawBody.ifBlank { "{}" })
            } catch (e: JSONException) {
                throw ApiError(400, "بدنهٔ درخواست نامعتبر است.", "BAD_REQUEST")
            }
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        fun unauthorized() = ApiError(401, "ابتدا وارد حساب شوید.", "UNAUTHORIZED")
        fun user() = state.user(state.sessions[token]) ?: throw unauthorized()
        return when {
            get && path == "/api/config" -> config()
            get && path == "/api/pages" -> pages()
            get && path == "/api/home" -> home()
            get && path == "/api/properties" -> search(parseQuery(ex.requestURI.rawQuery))
            get && path.startsWith("/api/properties/") -> property(decode(path.removePrefix("/api/properties/")))
            post && path == "/api/auth/otp" -> sendOtp(body.str("phone"))
            post && path == "/api/auth/verify" -> verify(body)
            post && path == "/api/auth/second-factor" -> secondFactor(body)
            get && path == "/api/me" -> user().let { u ->
                json("user" to userJson(u).put("unreadNotifications", state.notices.count { it.userId == u.id && !it.read })
                    .put("unreadChats", state.unreadChats(u)))
            }
            post && path == "/api/auth/logout" -> {
                if (state.sessions.remove(token) == null) throw unauthorized()
                json("ok" to true)
            }
            get && path == "/api/favorites" -> favorites(user())
            post && path == "/api/favorites/toggle" -> toggleFavorite(user(), body)
            post && path == "/api/chats/start" -> startChat(user(), body)
            post && path == "/api/push/register" -> user().let { u ->
                state.devices[body.str("deviceId").orEmpty()] = Device(
                    u.id, body.str("store").orEmpty(), body.optBoolean("enabled"), body.optBoolean("instant"), body.str("brand").orEmpty(),
                )
                json("ok" to true)
            }
            post && path == "/api/push/unregister" -> { user(); state.devices.remove(body.str("deviceId")); json("ok" to true) }
            post && path == "/api/push/ack" -> user().let { u ->
                state.notices.firstOrNull { it.id == body.int("notificationId") && it.userId == u.id }?.read = true
                json("ok" to true)
            }
            get && path == "/api/push/poll" -> poll(user(), parseQuery(ex.requestURI.rawQuery)["after"]?.toIntOrNull())
            post && path == "/api/billing/plan" -> pay(user(), "plan:${body.int("planId") ?: 0}")
            post && path == "/api/billing/credit" -> {
                val qty = body.int("qty") ?: 0
                if (qty < 1) throw ApiError(422, "تعداد نامعتبر است.", "BAD_REQUEST")
                pay(user(), "credit:${body.str("kind")}:$qty")
            }
            get && path.startsWith("/api/payments/") -> user().let { u ->
                val p = state.payments.firstOrNull { it.id == path.substringAfterLast('/').toIntOrNull() && it.userId == u.id }
                    ?: throw ApiError(404, "پرداخت پیدا نشد.", "NOT_FOUND")
                json("id" to p.id, "paid" to p.paid, "status" to if (p.paid) "paid" else "pending")
            }
            else -> Call(this, state, ex.requestMethod, path, parseQuery(ex.requestURI.rawQuery), { body }, ::user, token)
                .let { call -> AREA_ROUTES.firstNotNullOfOrNull { it(call) } }
                ?: throw ApiError(404, "مسیر پیدا نشد.", "NOT_FOUND")
        }
    }

    // ---- content ----

    private fun config(): JSONObject = json(
        "media" to json("defaultListingImage" to "$baseUrl/img/default.png"),
        "features" to json("chat" to true, "map" to true, "tour" to true, "wallet" to true),
        "billing" to json("channel" to "zibal"),
        "locale" to json("rahnRentRate" to RAHN_RENT_RATE, "currencyLabel" to "تومان"),
        "maintenance" to json("active" to state.maintenance, "message" to state.maintenanceMessage, "until" to ""),
        "map" to json(
            "tileUrl" to "$baseUrl/tiles/{z}/{x}/{y}.png",
            "tileReferer" to baseUrl,
            "tileConfigured" to true,
        ),
        "push" to json("pollSeconds" to 30),
        "version" to json(
            "latest" to state.latestVersion,
            "updateAvailable" to state.updateAvailable,
            "updateRequired" to state.updateRequired,
            "note" to when {
                state.updateRequired -> "برای ادامه، برنامه را به نسخهٔ ${state.latestVersion} به‌روز کنید."
                state.updateAvailable -> "نسخهٔ ${state.latestVersion} منتشر شد."
                else -> ""
            },
            "downloadUrl" to "$baseUrl/download/app.apk",
        ),
    )

    private fun pages(): JSONObject = json(
        "pages" to state.pages.map { json("key" to it.key, "title" to it.title, "body" to it.body) },
        "contact" to json(
            "phone" to state.contact.phone,
            "email" to state.contact.email,
            "website" to state.contact.website,
            "siteTitle" to state.contact.siteTitle,
            "supportUserId" to state.users.firstOrNull { it.role == "support" }?.id,
        ),
    )

    private fun home(): JSONObject {
        val listings = state.listings
        val newest = listings.newestFirst()
        fun section(type: String, title: String, vararg more: Pair<String, Any?>) =
            json("id" to type, "type" to type, "title" to title, *more)
        return json(
            "sections" to listOf(
                section(
                    "hero", "خانهٔ بعدی‌تان را پیدا کنید",
                    "subtitle" to "${listings.size.fa()} آگهی فروش و اجاره در ${listings.distinctCities().fa()} شهر",
                ),
                section(
                    "stats", "کوانویک در یک نگاه",
                    "items" to listOf(
                        json("key" to "listings", "label" to "آگهی فعال", "value" to listings.size),
                        json("key" to "cities", "label" to "شهر", "value" to listings.distinctCities()),
                        json("key" to "tours", "label" to "تور ۳۶۰", "value" to listings.count { it.has360 }),
                    ),
                ),
                section(
                    "categories", "دسته‌بندی‌ها",
                    "items" to state.categories.map { c ->
                        val count = listings.count { it.category == c.slug }
                        json("slug" to c.slug, "name" to c.name, "icon" to c.icon, "count" to count)
                    },
                ),
                section("latest", "تازه‌ترین آگهی‌ها", "items" to newest.take(6).map(::card)),
                section("featured", "آگهی‌های ویژه", "items" to newest.filter { it.featured }.map(::card)),
                section(
                    "cta", "ملک خود را بفروشید یا اجاره دهید",
                    "subtitle" to "آگهی‌تان را رایگان ثبت کنید تا هزاران نفر آن را ببینند.",
                    "buttonText" to "ثبت آگهی",
                ),
            ),
        )
    }

    internal fun search(q: Map<String, String>): JSONObject {
        fun text(key: String) = q[key]?.trim()?.takeIf { it.isNotEmpty() }
        fun number(key: String) = text(key)?.let(::latinDigits)?.filter { it.isDigit() }?.toLongOrNull()
        fun flag(key: String) = text(key)?.lowercase() in setOf("1", "true", "yes", "on")
        fun Long?.atLeast(min: Long?) = min == null || (this != null && this >= min)
        fun Long?.atMost(max: Long?) = max == null || (this != null && this <= max)

        val words = text("q")?.lowercase()
        val deal = text("deal")
        val category = text("category") ?: text("type")
        val city = text("city")
        val district = text("district")
        val (minPrice, maxPrice) = number("minPrice") to number("maxPrice")
        val (minArea, maxArea) = number("minArea") to number("maxArea")
        val (beds, baths, parking) = Triple(number("beds"), number("baths"), number("parking"))

        val hits = state.listings.filter { l ->
            (words == null || listOf(l.title, l.city, l.district, l.description).any { words in it.lowercase() }) &&
                (deal == null || l.dealType.equals(deal, ignoreCase = true)) &&
                (category == null || l.category.equals(category, ignoreCase = true)) &&
                (city == null || l.city.equals(city, ignoreCase = true)) &&
                (district == null || l.district.equals(district, ignoreCase = true)) &&
                l.numericPrice.atLeast(minPrice) && l.numericPrice.atMost(maxPrice) &&
                l.areaBuilt?.toLong().atLeast(minArea) && l.areaBuilt?.toLong().atMost(maxArea) &&
                l.bedrooms?.toLong().atLeast(beds) && l.bathrooms?.toLong().atLeast(baths) &&
                l.parking.toLong().atLeast(parking) &&
                (!flag("elevator") || l.elevator) && (!flag("storage") || l.storage) &&
                (!flag("balcony") || l.balcony) && (!flag("tour") || l.has360) &&
                (!flag("featured") || l.featured) && inArea(l, q)
        }
        val sorted = when (text("sort")) {
            "cheapest" -> hits.sortedWith(compareBy(nullsLast()) { it.numericPrice })
            "expensive" -> hits.sortedWith(compareByDescending(nullsFirst()) { it.numericPrice })
            "largest" -> hits.sortedWith(compareByDescending(nullsFirst()) { it.areaBuilt ?: it.extra.int("areaLand") })
            else -> hits.newestFirst()
        }
        return json("items" to sorted.map(::card), "total" to sorted.size)
    }

    private fun property(slug: String): JSONObject {
        val l = state.listings.firstOrNull { it.slug == slug }
            ?: throw ApiError(404, "آگهی پیدا نشد.", "NOT_FOUND")
        val similar = state.listings.newestFirst()
            .filter { it.id != l.id && (it.city == l.city || it.category == l.category) }
            .take(4)
        return json("property" to detail(l), "similar" to similar.map(::card))
    }

    internal fun card(l: Listing): JSONObject = json(
        "id" to l.id, "slug" to l.slug, "title" to l.title, "dealType" to l.dealType,
        "priceLines" to priceLines(l),
        "priceIsContact" to (l.price == null && l.deposit == null && l.rent == null),
        "bedrooms" to l.bedrooms, "bathrooms" to l.bathrooms, "areaBuilt" to l.areaBuilt,
        "city" to l.city, "district" to l.district,
        "coverImage" to (l.photos(baseUrl)?.first() ?: "$baseUrl/img/${l.slug}.png"),
        "has360" to l.has360, "featured" to l.featured,
        "label" to l.label, "labelText" to LABELS[l.label],
    )

    internal fun detail(l: Listing): JSONObject {
        val agent = state.user(l.agentId)
        val features = listOfNotNull(
            ("پارکینگ" to "parking").takeIf { l.parking > 0 },
            ("آسانسور" to "elevator").takeIf { l.elevator },
            ("انباری" to "storage").takeIf { l.storage },
            ("بالکن" to "balcony").takeIf { l.balcony },
            ("تور مجازی" to "tour").takeIf { l.has360 },
        ) + l.amenities()
        val computed = json(
            "description" to l.description,
            "typeName" to state.categories.firstOrNull { it.slug == l.category }?.name,
            "referenceCode" to "QV-%05d".format(l.id),
            "images" to (l.photos(baseUrl) ?: (listOf("") + (2..3).map { "-$it" }).map { "$baseUrl/img/${l.slug}$it.png" }),
            "features" to features.map { (name, icon) -> json("name" to name, "icon" to icon) },
            "address" to listOf(l.city, l.district).filter { it.isNotEmpty() }.joinToString("، "),
            "parkingSpaces" to l.parking,
            "virtualTourUrl" to if (l.has360) "$baseUrl/img/${l.slug}-360.png" else null,
            "agent" to agent?.let { a ->
                json(
                    "id" to a.id, "name" to a.name, "phone" to a.phone,
                    "avatarUrl" to "$baseUrl/img/avatar-${a.id}.png",
                    "agency" to a.agency?.let { json("name" to it) },
                )
            },
            "hasElevator" to l.elevator, "hasStorage" to l.storage, "hasBalcony" to l.balcony,
            "priceHistory" to listOf(
                json("dateText" to "اکنون", "price" to l.price, "deposit" to l.deposit, "rent" to l.rent),
            ),
            "rahnRentRate" to RAHN_RENT_RATE,
            "lat" to l.lat, "lng" to l.lng,
        )
        // Seed-only keys (yearBuilt, poi, neighborhood, ...) are copied over, replacing computed ones.
        val extra = JSONObject(l.extra.toString().replace("{base}", baseUrl))
        return card(l).apply {
            for (source in listOf(computed, extra)) source.keys().forEach { put(it, source.get(it)) }
        }
    }

    internal fun priceLines(l: Listing): List<String> {
        val deposit = l.deposit?.takeIf { it > 0 }
        val rent = l.rent?.takeIf { it > 0 }
        return listOf(
            when {
                l.price != null -> "${toman(l.price)} تومان"
                deposit != null && rent != null -> "رهن ${toman(deposit)} · اجاره ${toman(rent)}"
                deposit != null -> "رهن کامل ${toman(deposit)}"
                rent != null -> "اجاره ${toman(rent)} ماهانه"
                else -> "تماس بگیرید"
            },
        )
    }

    // ---- login ----

    private fun sendOtp(rawPhone: String?): JSONObject {
        val phone = phoneOrThrow(rawPhone)
        val now = state.now()
        val lastSent = state.otpSentAt[phone]
        if (lastSent != null && now - lastSent < OTP_RESEND_MS) {
            throw ApiError(429, "لطفاً کمی صبر کنید و دوباره تلاش کنید.", "RATE_LIMITED")
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        state.otpCodes[phone] = code
        state.otpSentAt[phone] = now
        state.otpFailures.remove(phone)
        println("[SMS] $phone: $code")
        return json("sent" to true, "expiresIn" to OTP_TTL_MS / 1000)
    }

    private fun verify(body: JSONObject): JSONObject {
        val input = body.str("code") ?: return sendOtp(body.str("phone"))
        val phone = phoneOrThrow(body.str("phone"))
        val expected = state.otpCodes[phone]
        val sentAt = state.otpSentAt[phone] ?: 0
        if (expected == null || state.now() - sentAt > OTP_TTL_MS) {
            state.otpCodes.remove(phone)
            throw ApiError(422, "مهلت کد تمام شده است؛ دوباره کد بگیرید.", "OTP_EXPIRED")
        }
        if (latinDigits(input).trim() != expected) {
            val failures = (state.otpFailures[phone] ?: 0) + 1
            state.otpFailures[phone] = failures
            if (failures >= OTP_MAX_FAILURES) state.otpCodes.remove(phone)
            throw ApiError(422, "کد وارد شده نادرست است.", "OTP_INVALID")
        }
        state.otpCodes.remove(phone)
        state.otpFailures.remove(phone)
        val user = state.userByPhone(phone)
            ?: User(id = (state.users.maxOfOrNull { it.id } ?: 0) + 1, name = "کاربر جدید", phone = phone)
                .also { state.users += it }
        if (user.totpSecret != null) {
            val ticket = randomHex(16)
            state.tickets[ticket] = Ticket(user.id, state.now() + TICKET_TTL_MS)
            return json("twoFactor" to "totp", "ticket" to ticket)
        }
        return newSession(user)
    }

    private fun secondFactor(body: JSONObject): JSONObject {
        val key = body.str("ticket").orEmpty()
        val ticket = state.tickets[key]?.takeIf { it.expiresAt >= state.now() }
        val user = state.user(ticket?.userId)
        if (ticket == null || user == null) {
            state.tickets.remove(key)
            throw ApiError(401, "مهلت این مرحله تمام شد؛ دوباره وارد شوید.", "TICKET_EXPIRED")
        }
        val code = body.str("code")?.let(::latinDigits)?.filter { it.isDigit() }?.takeIf { it.isNotEmpty() }
        val recovery = body.str("recoveryCode")?.trim()?.takeIf { it.isNotEmpty() }
        val now = state.now()
        val ok = when {
            code != null -> user.totpSecret?.let { s -> (-1..1).any { totp(s, now + it * TOTP_STEP_MS) == code } }
            recovery != null -> user.recoveryCodes.remove(recovery)
            else -> false
        }
        if (ok != true) {
            if (++ticket.failures >= OTP_MAX_FAILURES) state.tickets.remove(key)
            throw ApiError(422, "کد تأیید نادرست است.", "CODE_INVALID")
        }
        state.tickets.remove(key)
        return newSession(user)
    }

    private fun newSession(user: User): JSONObject {
        val token = randomHex(32)
        state.sessions[token] = user.id
        return json("token" to token, "user" to userJson(user))
    }

    internal fun userJson(u: User): JSONObject = json(
        "id" to u.id, "name" to u.name, "phone" to u.phone, "role" to u.role,
        "avatarUrl" to "$baseUrl/img/avatar-${u.id}.png", "verified" to u.verified,
    )

    // ---- favourites ----

    private fun favorites(user: User): JSONObject = json(
        "items" to state.favoritesOf(user.id).mapNotNull(state::listing).map { l ->
            json("property" to card(l).put("coverImageUrl", "$baseUrl/img/${l.slug}.png"))
        },
    )

    private fun toggleFavorite(user: User, body: JSONObject): JSONObject {
        val listing = body.int("listingId")?.let(state::listing)
            ?: throw ApiError(404, "آگهی پیدا نشد.", "NOT_FOUND")
        val favorites = state.favoritesOf(user.id)
        val active = listing.id !in favorites
        if (active) favorites.add(listing.id) else favorites.remove(listing.id)
        return json("active" to active)
    }

    // ---- chat, push, payments ----

    private fun startChat(user: User, body: JSONObject): JSONObject {
        val peer = state.user(body.int("userId"))?.takeIf { it.id != user.id }
            ?: throw ApiError(404, "کاربر پیدا نشد.", "NOT_FOUND")
        val members = setOf(user.id, peer.id)
        val listingId = body.int("listingId")
        val c = state.conversations.firstOrNull { it.members == members && it.listingId == listingId }
            ?: Conversation((state.conversations.maxOfOrNull { it.id } ?: 0) + 1, members, listingId).also { state.conversations += it }
        return json("conversationId" to c.id)
    }

    private fun poll(user: User, after: Int?): JSONObject {
        // The cursor holds the last notification id in its high half and the last message id in its low half.
        val mine = state.notices.filter { it.userId == user.id }
        val inbox = state.messages.filter { m ->
            m.senderId != user.id && m.scheduledAt == null && state.conversations.any { it.id == m.conversationId && user.id in it.members }
        }
        val fresh = if (after == null) emptyList() else mine.filter { it.id > after shr 16 }
        val freshMessages = if (after == null) emptyList() else inbox.filter { it.id > (after and 0xffff) }
        return json(
            "cursor" to ((mine.maxOfOrNull { it.id } ?: 0) shl 16 or (inbox.maxOfOrNull { it.id } ?: 0)),
            "notifications" to fresh.map { json("id" to it.id, "title" to it.title, "body" to it.body, "href" to it.href, "read" to it.read) },
            "messages" to freshMessages.map { m ->
                val sender = state.user(m.senderId)
                json("conversationId" to m.conversationId, "peerId" to m.senderId, "peerName" to sender?.name, "preview" to m.text)
            },
        )
    }

    internal fun pay(user: User, item: String): JSONObject {
        val p = Payment((state.payments.maxOfOrNull { it.id } ?: 0) + 1, user.id, item).also { state.payments += it }
        return json("paymentId" to p.id, "payUrl" to "$baseUrl/pay/${p.id}")
    }

    // ---- helpers ----

    private fun phoneOrThrow(raw: String?): String {
        val digits = latinDigits(raw.orEmpty()).filterNot { it == ' ' || it == '-' }
        if (!digits.matches(Regex("\\d{10,11}"))) {
            throw ApiError(422, "شمارهٔ موبایل نامعتبر است.", "INVALID_PHONE")
        }
        return if (digits.length == 10 && digits.startsWith("9")) "0$digits" else digits
    }

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun List<Listing>.newestFirst() = sortedByDescending { it.createdAt }

    private fun List<Listing>.distinctCities() = map { it.city }.distinct().size

    companion object {
        private const val RAHN_RENT_RATE = 30_000
        private const val OTP_TTL_MS = 120_000L
        private const val OTP_RESEND_MS = 60_000L
        private const val OTP_MAX_FAILURES = 5
        private const val TICKET_TTL_MS = 300_000L
        private const val TOTP_STEP_MS = 30_000L
        private val LABELS = mapOf("urgent" to "فوری", "belowMarket" to "زیر قیمت بازار", "new" to "جدید")

        /** Binds 127.0.0.1 on a free port and serves from a background pool of daemon threads. */
        fun start(): StubServer {
            val seed = JSONObject(resource("/seed.json").readBytes().toString(Charsets.UTF_8))
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            val executor = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
            http.executor = executor
            val server = StubServer(http, executor, StubState.fromSeed(seed))
            http.createContext("/", server::handle)
            http.start()
            return server
        }

        /** RFC 6238 TOTP: HMAC-SHA1 over the 30-second step counter, 6 digits. */
        fun totp(secretBase32: String, timeMillis: Long): String {
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(base32(secretBase32), "HmacSHA1")) }
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / TOTP_STEP_MS).array())
            val offset = hash.last().toInt() and 0x0f
            val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
            return "%06d".format(binary % 1_000_000)
        }

        private fun base32(text: String): ByteArray {
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            var buffer = 0
            var bits = 0
            val out = java.io.ByteArrayOutputStream()
            text.uppercase().filter { it in alphabet }.forEach { c ->
                buffer = (buffer shl 5) or alphabet.indexOf(c)
                bits += 5
                if (bits >= 8) {
                    bits -= 8
                    out.write((buffer shr bits) and 0xff)
                }
            }
            return out.toByteArray()
        }

        private fun resource(name: String) =
            StubServer::class.java.getResourceAsStream(name) ?: error("$name is not on the classpath")

        private fun send(ex: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
            ex.responseHeaders.set("Content-Type", contentType)
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }

        private fun sendJson(ex: HttpExchange, status: Int, body: JSONObject) =
            send(ex, status, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
                val (k, v) = (part.split('=', limit = 2) + "").take(2)
                decode(k) to decode(v)
            }

        private fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
    }
}

/** Persian (۰-۹) and Arabic-Indic (٠-٩) digits to ASCII. */
internal fun latinDigits(s: String): String = s.map { c ->
    when (c) {
        in '۰'..'۹' -> '0' + (c - '۰')
        in '٠'..'٩' -> '0' + (c - '٠')
        else -> c
    }
}.joinToString("")

internal fun persianDigits(s: String): String = s.map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

private fun Int.fa() = persianDigits(toString())

/** 12_500_000_000 -> "۱۲٫۵ میلیارد", 15_000_000 -> "۱۵ میلیون". */
internal fun toman(n: Long): String {
    val (value, unit) = when {
        n >= 1_000_000_000 -> n / 1e9 to " میلیارد"
        n >= 1_000_000 -> n / 1e6 to " میلیون"
        n >= 1_000 -> n / 1e3 to " هزار"
        else -> n.toDouble() to ""
    }
    val number = "%.2f".format(Locale.US, value).trimEnd('0').trimEnd('.').replace('.', '٫')
    return persianDigits(number) + unit
}

/** Builds a JSONObject; null values are left out (absent means null to the app), lists become arrays. */
internal fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
    pairs.forEach { (key, value) -> if (value != null) put(key, wrap(value)) }
}

private fun wrap(value: Any): Any = when (value) {
    is List<*> -> JSONArray().apply { value.filterNotNull().forEach { put(wrap(it)) } }
    else -> value
}

internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
internal fun JSONObject.int(key: String): Int? = if (isNull(key)) null else optInt(key)
internal fun JSONObject.long(key: String): Long? = if (isNull(key)) null else optLong(key)
internal fun JSONObject.double(key: String): Double? = if (isNull(key)) null else optDouble(key)
internal fun JSONObject.objects(key: String): List<JSONObject> =
    optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
internal fun JSONObject.strings(key: String): List<String> =
    optJSONArray(key)?.let { a -> (0 until a.length()).map { a.get(it).toString() } }.orEmpty()
