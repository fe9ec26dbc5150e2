// Stand-in for the server's listing form: the taxonomy, creating and editing the seller's own
// listings, photo and video uploads (stored and served back under /files/), and the map provider's
// reverse geocoding, which answers a point with the nearest of the seed's places.
package ir.quanevik.stubs

import org.json.JSONObject
import java.time.Instant
import java.util.Base64
import kotlin.math.cos
import kotlin.math.sqrt

/** A neighbourhood the reverse geocoding knows, with its city and province. */
data class Place(val name: String, val city: String, val state: String, val lat: Double, val lng: Double)

private val DEAL_TYPES = listOf("sale" to "فروش", "rent" to "اجاره", "mortgage" to "رهن کامل", "presale" to "پیش‌فروش")
private val LABEL_OPTIONS = listOf("none" to "بدون برچسب", "urgent" to "فوری", "belowMarket" to "زیر قیمت بازار", "new" to "جدید")
private val HOME_FIELDS = listOf(
    "areaBuilt", "bedrooms", "bathrooms", "parkingSpaces", "floorNumber", "floors", "unitsPerFloor", "yearBuilt",
    "documentType", "direction", "hasElevator", "hasStorage", "hasBalcony",
)

/** The fields the form shows for each property type. */
private val TYPE_FIELDS = mapOf(
    "apartment" to HOME_FIELDS,
    "villa" to HOME_FIELDS - setOf("floorNumber", "unitsPerFloor", "hasElevator") + "areaLand",
    "office" to listOf("areaBuilt", "bathrooms", "parkingSpaces", "floorNumber", "floors", "yearBuilt", "documentType", "hasElevator", "hasStorage"),
    "shop" to listOf("areaBuilt", "frontage", "ceilingHeight", "hasBusinessLicense", "documentType", "hasStorage"),
    "land" to listOf("areaLand", "frontage", "landUse", "hasBuildPermit", "documentType", "direction"),
)
private val AMENITIES = listOf(
    "امکانات رفاهی" to listOf("pool" to "استخر", "sauna" to "سونا", "gym" to "باشگاه", "roofGarden" to "روف‌گاردن", "lobby" to "لابی"),
    "سرمایش و گرمایش" to listOf("cooler" to "کولر", "chiller" to "چیلر", "floorHeating" to "گرمایش از کف", "package" to "پکیج"),
    "امنیت" to listOf("guard" to "نگهبان", "cctv" to "دوربین مداربسته", "remoteDoor" to "درب ریموت"),
)

/** Form keys the listing holds in typed fields (the rest ride in its extra keys). */
private val TYPED = setOf(
    "id", "title", "typeSlug", "dealType", "city", "district", "description", "price", "deposit", "rent", "bedrooms",
    "bathrooms", "areaBuilt", "parkingSpaces", "hasElevator", "hasStorage", "hasBalcony", "label", "lat", "lng", "agentId",
)

/** Form keys kept under other names, so they don't stand in for the detail's own `images` and `features`. */
private val RENAMED = mapOf("images" to "gallery", "features" to "amenities")

private val EDIT_PATH = Regex("/api/panel/listings/(\\d+)(/edit)?")
private const val REACH_KM = 30.0

internal fun StubState.seedPlaces(seed: JSONObject) {
    places += seed.objects("places").map { Place(it.getString("name"), it.getString("city"), it.getString("state"), it.getDouble("lat"), it.getDouble("lng")) }
}

/** The photos of a listing saved through the form, cover first; null for one without. */
internal fun Listing.photos(base: String): List<String>? {
    val gallery = extra.objects("gallery").map { it.optString("url").let { u -> if (u.startsWith("/")) base + u else u } }
    if (gallery.isEmpty()) return null
    val cover = extra.optInt("coverIndex").coerceIn(0, gallery.lastIndex)
    return listOf(gallery[cover]) + gallery.filterIndexed { i, _ -> i != cover }
}

/** The taxonomy's amenities a listing saved through the form holds, as label and icon name (its slug). */
internal fun Listing.amenities(): List<Pair<String, String>> =
    extra.strings("amenities").let { held -> AMENITIES.flatMap { it.second }.filter { it.first in held }.map { (slug, label) -> label to slug } }

internal fun listingFormRoutes(call: Call): JSONObject? {
    val path = call.path
    EDIT_PATH.matchEntire(path)?.let { m ->
        val old = call.state.listings.firstOrNull { it.id == m.groupValues[1].toInt() && it.agentId == call.user().id }
            ?: throw ApiError(404, "آگهی پیدا نشد.", "NOT_FOUND")
        return when {
            m.groupValues[2].isNotEmpty() && call.get -> json("listing" to call.editJson(old))
            m.groupValues[2].isEmpty() && call.post -> call.save(old)
            else -> null
        }
    }
    return when {
        call.get && path == "/api/panel/taxonomy" -> call.taxonomy()
        call.post && path == "/api/panel/listings" -> call.save(null)
        call.post && path == "/api/panel/uploads/image" -> call.store("image/", 10).let { json("created" to listOf(json("id" to it.id, "url" to "/files/${it.id}"))) }
        call.post && path == "/api/panel/uploads/video" -> call.store("video/", 50).let { json("url" to "${call.server.baseUrl}/files/${it.id}") }
        call.get && path == "/api/geo/reverse" -> call.reverse()
        else -> null
    }
}

private fun Call.taxonomy(): JSONObject {
    user()
    return json(
        "dealTypes" to DEAL_TYPES.map { (v, l) -> json("value" to v, "label" to l) },
        "propertyTypes" to state.categories.map { json("slug" to it.slug, "name" to it.name) },
        "labels" to LABEL_OPTIONS.map { (v, l) -> json("value" to v, "label" to l) },
        "documentTypes" to listOf("شش‌دانگ", "قولنامه‌ای", "اداری", "تجاری"),
        "directions" to listOf("شمالی", "جنوبی", "شرقی", "غربی"),
        "landUses" to listOf("مسکونی", "تجاری", "کشاورزی", "اداری"),
        "provinces" to state.places.map { it.state }.distinct(),
        "commercialTypes" to listOf("office", "shop"),
        "landTypes" to listOf("land"),
        "typeFields" to JSONObject().apply { TYPE_FIELDS.forEach { (type, fields) -> put(type, org.json.JSONArray(fields)) } },
        "amenityGroups" to AMENITIES.map { (category, items) ->
            json("category" to category, "items" to items.map { (slug, label) -> json("slug" to slug, "label" to label) })
        },
    )
}

/** The listing in the form's shape: its extra keys with the typed fields, photos with their full address. */
private fun Call.editJson(l: Listing): JSONObject {
    val o = JSONObject(l.extra.toString())
    RENAMED.forEach { (form, kept) -> o.opt(kept)?.let { o.remove(kept); o.put(form, it) } }
    o.optJSONArray("images")?.let { a ->
        for (i in 0 until a.length()) a.getJSONObject(i).let { if (it.optString("url").startsWith("/")) it.put("urlAbsolute", server.baseUrl + it.optString("url")) }
    }
    if (o.optString("province").isBlank()) o.putOpt("province", state.places.firstOrNull { it.city == l.city }?.state)
    return o.put("id", l.id).put("title", l.title).put("typeSlug", l.category).put("dealType", l.dealType).put("city", l.city)
        .put("district", l.district).put("description", l.description).putOpt("price", l.price).putOpt("deposit", l.deposit)
        .putOpt("rent", l.rent).putOpt("bedrooms", l.bedrooms).putOpt("bathrooms", l.bathrooms).putOpt("areaBuilt", l.areaBuilt)
        .put("parkingSpaces", l.parking).put("hasElevator", l.elevator).put("hasStorage", l.storage).put("hasBalcony", l.balcony)
        .put("label", l.label ?: "none").putOpt("lat", l.lat).putOpt("lng", l.lng)
}

/** Creates a listing of the caller, or saves [old] anew; keys the form doesn't send stay as they were. */
private fun Call.save(old: Listing?): JSONObject {
    val b = body
    val title = b.str("title")?.trim().orEmpty()
    val type = state.categories.firstOrNull { it.slug == b.str("typeSlug") }?.slug
    val city = b.str("city")?.trim().orEmpty()
    if (title.length < 8) throw ApiError(422, "عنوان باید دست‌کم ۸ نویسه باشد.", "BAD_TITLE")
    if (type == null) throw ApiError(422, "نوع ملک را انتخاب کنید.", "BAD_TYPE")
    if (city.isEmpty()) throw ApiError(422, "شهر را وارد کنید.", "BAD_CITY")
    val extra = JSONObject(old?.extra?.toString() ?: "{}")
    b.keys().forEach { k -> if (k !in TYPED) { if (b.isNull(k)) extra.remove(RENAMED[k] ?: k) else extra.put(RENAMED[k] ?: k, b.get(k)) } }
    val id = old?.id ?: ((state.listings.maxOfOrNull { it.id } ?: 0) + 1)
    val l = Listing(
        id = id, slug = old?.slug ?: "listing-$id", title = title, dealType = DEAL_TYPES.firstOrNull { it.first == b.str("dealType") }?.first ?: "sale",
        category = type, city = city, district = b.str("district").orEmpty(), price = b.long("price"), deposit = b.long("deposit"),
        rent = b.long("rent"), bedrooms = b.int("bedrooms"), bathrooms = b.int("bathrooms"), areaBuilt = b.int("areaBuilt"),
        parking = b.optInt("parkingSpaces"), elevator = b.optBoolean("hasElevator"), storage = b.optBoolean("hasStorage"),
        balcony = b.optBoolean("hasBalcony"), has360 = old?.has360 ?: false, featured = old?.featured ?: false,
        label = b.str("label")?.takeIf { it != "none" }, createdAt = old?.createdAt ?: Instant.ofEpochMilli(state.now()).toString(),
        description = b.str("description").orEmpty(), agentId = old?.agentId ?: user().id, lat = b.double("lat"), lng = b.double("lng"),
        extra = extra,
    )
    if (old == null) state.listings += l else state.listings[state.listings.indexOf(old)] = l
    return json("id" to l.id, "slug" to l.slug)
}

/** Keeps an uploaded file of [kind] (a mime prefix) up to [maxMb] megabytes. */
private fun Call.store(kind: String, maxMb: Int): Upload {
    user()
    val mime = body.str("mime").orEmpty()
    if (!mime.startsWith(kind)) throw ApiError(422, "نوع فایل پذیرفته نیست.", "BAD_TYPE")
    val bytes = runCatching { Base64.getDecoder().decode(body.str("data").orEmpty()) }.getOrNull()
    if (bytes == null || bytes.isEmpty()) throw ApiError(422, "فایل خالی است.", "EMPTY")
    if (bytes.size > maxMb * 1024 * 1024) throw ApiError(413, "حداکثر حجم فایل ${persianDigits(maxMb.toString())} مگابایت است.", "TOO_LARGE")
    return Upload((state.uploads.maxOfOrNull { it.id } ?: 0) + 1, body.str("name") ?: "file", mime, bytes).also { state.uploads += it }
}

/** The nearest known place within reach of the point, in the map provider's answer shape. */
private fun Call.reverse(): JSONObject {
    user()
    val lat = query["lat"]?.toDoubleOrNull()
    val lng = query["lng"]?.toDoubleOrNull()
    if (lat == null || lng == null) throw ApiError(422, "مختصات نامعتبر است.", "BAD_POINT")
    fun km(p: Place): Double {
        val dy = (p.lat - lat) * 111.0
        val dx = (p.lng - lng) * 111.0 * cos(Math.toRadians(lat))
        return sqrt(dx * dx + dy * dy)
    }
    val p = state.places.minByOrNull(::km)?.takeIf { km(it) <= REACH_KM }
        ?: throw ApiError(404, "نشانی این نقطه پیدا نشد.", "NOT_FOUND")
    return json("formatted_address" to "${p.city}، ${p.name}", "state" to p.state, "city" to p.city, "neighbourhood" to p.name)
}
