/*
 * Holds the editable state of one listing form, fills it from a listing JSON object, checks it one
 * form step at a time and turns it back into a JSON payload. The usual path is that fromEdit
 * parses the server object into a draft, the UI edits the Compose-backed fields, validateStep
 * gates each step, and toJson builds the outgoing object on top of a copy of the carried-through
 * keys. The passthrough object is filled only by fromEdit, so a draft made with the constructor
 * saves none of those keys. taxonomyFrom is independent of any draft and turns the option lists
 * into a Taxonomy.
 */
package ir.quanevik.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Editable form state for one listing. Plain fields are Compose state so the
 * multi-step form recomposes live as the user types; the gallery is a list with
 * a chosen cover.
 *
 * Keys listed in [PASSTHROUGH_KEYS] (SEO, custom fields, POI, floor plans,
 * attachments, agent link, reference code, virtual tour URL) are not edited here
 * and are carried through untouched in [passthrough], so saving never wipes them.
 */
class ListingDraft(val id: Int? = null) {
    var title by mutableStateOf("")
    var description by mutableStateOf("")
    /**
     * Defaults to "sale"; validateStep only knows sale, presale, rent and mortgage, and any other
     * value passes the price step unchecked.
     */
    var dealType by mutableStateOf("sale")
    var typeSlug by mutableStateOf<String?>(null)

    /**
     * Numeric inputs are kept as raw text so the form shows exactly what was typed; they are
     * parsed only in toJson.
     */
    var price by mutableStateOf("")
    var deposit by mutableStateOf("")
    var rent by mutableStateOf("")
    var keyMoney by mutableStateOf("")
    /**
     * When true, step 1 skips every price check, but toJson still sends whatever price fields were
     * typed.
     */
    var priceOnRequest by mutableStateOf(false)

    var areaBuilt by mutableStateOf("")
    var areaLand by mutableStateOf("")
    var bedrooms by mutableStateOf("")
    var bathrooms by mutableStateOf("")
    var parkingSpaces by mutableStateOf("")
    var floorNumber by mutableStateOf("")
    var floors by mutableStateOf("")
    var unitsPerFloor by mutableStateOf("")
    var yearBuilt by mutableStateOf("")
    var documentType by mutableStateOf<String?>(null)
    var direction by mutableStateOf<String?>(null)
    var hasElevator by mutableStateOf(false)
    var hasStorage by mutableStateOf(false)
    var hasBalcony by mutableStateOf(false)
    var frontage by mutableStateOf("")
    var ceilingHeight by mutableStateOf("")
    var hasBusinessLicense by mutableStateOf(false)
    var landUse by mutableStateOf<String?>(null)
    var hasBuildPermit by mutableStateOf(false)

    var province by mutableStateOf<String?>(null)
    var city by mutableStateOf("")
    var district by mutableStateOf("")
    var address by mutableStateOf("")
    var lat by mutableStateOf<Double?>(null)
    var lng by mutableStateOf<Double?>(null)

    /**
     * Order matters: coverIndex points into this list, and toJson sends the images in this order.
     */
    val images = mutableStateListOf<GalleryImage>()
    /**
     * Not kept within range while editing; toJson clamps it to the current image count on output.
     */
    var coverIndex by mutableStateOf(0)
    var videoUrl by mutableStateOf("")

    /** Base prepended to relative image paths when no absolute URL is given. */
    var assetBase: String = ""
    var virtualTourStatus by mutableStateOf("none")

    val features = mutableStateListOf<String>()

    /** Classifications, sent back unchanged unless set. */
    var label by mutableStateOf("none")
    var status by mutableStateOf("pending")

    /**
     * Holds only the keys copied in fromEdit; toJson uses it as the base object, and none of these
     * keys is overwritten there.
     */
    private var passthrough: JSONObject = JSONObject()

    /** Returns the Farsi validation error message for [step], or null. */
    fun validateStep(step: Int): String? = when (step) {
        // Checks run in order and the first failure wins, so only one message is shown. For
        // example, "  Villa  " trims to 5 characters and fails even when a type is chosen.
        0 -> when {
            title.trim().length < 8 -> "عنوان باید دست‌کم ۸ نویسه باشد."
            typeSlug.isNullOrBlank() -> "نوع ملک را انتخاب کنید."
            else -> null
        }
        1 -> when {
            // A price on request short-circuits all deal-type checks for this step.
            priceOnRequest -> null
            dealType == "sale" || dealType == "presale" ->
                if (price.isBlank()) "قیمت را وارد کنید." else null
            // Rent needs either amount: a deposit with an empty monthly rent passes.
            dealType == "rent" ->
                if (deposit.isBlank() && rent.isBlank()) "ودیعه یا اجاره را وارد کنید." else null
            // A mortgage deal is checked only on the deposit field; rent is ignored.
            dealType == "mortgage" ->
                if (deposit.isBlank()) "مبلغ رهن کامل را وارد کنید." else null
            else -> null
        }
        // Either area is enough, so a land-only listing with no built area passes.
        2 -> if (areaBuilt.isBlank() && areaLand.isBlank()) "متراژ را وارد کنید." else null
        // Steps above 3, and negative steps, fall through to null and always pass.
        3 -> when {
            province.isNullOrBlank() -> "استان را انتخاب کنید."
            city.isBlank() -> "شهر را وارد کنید."
            else -> null
        }
        else -> null
    }

    /**
     * Whitespace is trimmed, then the text is parsed as a whole number; blank or unparsable text
     * becomes JSON null. For example, " 2500000 " sends 2500000, and "2,500,000" sends null.
     */
    private fun putNum(obj: JSONObject, key: String, raw: String) {
        val v = raw.trim()
        obj.put(key, if (v.isEmpty()) JSONObject.NULL else (v.toLongOrNull() ?: JSONObject.NULL))
    }

    /**
     * Null, empty and whitespace-only text all become JSON null; anything else is sent trimmed.
     */
    private fun putStr(obj: JSONObject, key: String, raw: String?) {
        val v = raw?.trim().orEmpty()
        obj.put(key, if (v.isEmpty()) JSONObject.NULL else v)
    }

    /**
     * Builds the save payload. Every edited key is written explicitly, so keys in the passthrough
     * copy are only added, never replaced.
     */
    fun toJson(): JSONObject {
        // Start from the carried-through fields.
        val o = JSONObject(passthrough.toString())
        // The title is trimmed but, unlike putStr, never turned into null, so an empty title is
        // sent as "".
        o.put("title", title.trim())
        putStr(o, "description", description)
        o.put("dealType", dealType)
        putStr(o, "typeSlug", typeSlug)
        o.put("status", status)
        o.put("label", label)
        o.put("priceOnRequest", priceOnRequest)
        putNum(o, "price", price)
        putNum(o, "deposit", deposit)
        putNum(o, "rent", rent)
        putNum(o, "keyMoney", keyMoney)
        putNum(o, "areaBuilt", areaBuilt)
        putNum(o, "areaLand", areaLand)
        putNum(o, "bedrooms", bedrooms)
        putNum(o, "bathrooms", bathrooms)
        putNum(o, "parkingSpaces", parkingSpaces)
        putNum(o, "floorNumber", floorNumber)
        putNum(o, "floors", floors)
        putNum(o, "unitsPerFloor", unitsPerFloor)
        putNum(o, "yearBuilt", yearBuilt)
        putStr(o, "documentType", documentType)
        putStr(o, "direction", direction)
        o.put("hasElevator", hasElevator)
        o.put("hasStorage", hasStorage)
        o.put("hasBalcony", hasBalcony)
        putNum(o, "frontage", frontage)
        // Unlike the other numbers, this is parsed as a Double, so "2.8" is sent as 2.8; blank or
        // unparsable text is sent as null.
        o.put("ceilingHeight", ceilingHeight.trim().let { if (it.isEmpty()) JSONObject.NULL else (it.toDoubleOrNull() ?: JSONObject.NULL) })
        o.put("hasBusinessLicense", hasBusinessLicense)
        putStr(o, "landUse", landUse)
        o.put("hasBuildPermit", hasBuildPermit)
        putStr(o, "province", province)
        putStr(o, "city", city)
        putStr(o, "district", district)
        putStr(o, "address", address)
        o.put("lat", lat ?: JSONObject.NULL)
        o.put("lng", lng ?: JSONObject.NULL)
        putStr(o, "videoUrl", videoUrl)
        o.put("virtualTourStatus", virtualTourStatus)

        // Gallery: images with a server id send it alongside their url.
        o.put("images", JSONArray().apply {
            // A new image without a server id is sent with only its url. absoluteUrl is only for
            // display and is never sent.
            images.forEach { img ->
                put(JSONObject().apply {
                    img.id?.let { put("id", it) }
                    put("url", img.url)
                })
            }
        })
        // The max with 0 keeps the range valid when the gallery is empty, because coerceIn would
        // throw if the maximum were -1. For example, 3 images with coverIndex 5 send 2, and 0
        // images send 0.
        o.put("coverIndex", coverIndex.coerceIn(0, maxOf(0, images.size - 1)))
        o.put("features", JSONArray().apply { features.forEach { put(it) } })
        return o
    }

    companion object {
        /** Keys not edited here; preserved verbatim on save. */
        private val PASSTHROUGH_KEYS = listOf(
            "metaTitle", "metaDescription", "customFields", "poi", "floorPlans",
            "attachments", "agentId", "referenceCode", "virtualTourUrl",
        )

        /**
         * For org.json, isNull is also true when the key is missing, so both absent and null
         * values read as "".
         */
        private fun readString(listing: JSONObject, key: String): String =
            if (listing.isNull(key)) "" else listing.optString(key)

        /**
         * Absent, null and blank values all become null, which matches the nullable dropdown
         * fields.
         */
        private fun readStringOrNull(listing: JSONObject, key: String): String? =
            if (listing.isNull(key)) null else listing.optString(key).ifBlank { null }

        /** Numeric field → input string, blank when null. */
        private fun readNumber(listing: JSONObject, key: String): String =
            if (listing.isNull(key)) "" else listing.opt(key)?.toString().orEmpty()

        /**
         * Missing keys fall back to the same defaults the constructor uses ("sale", "pending",
         * "none"), so a sparse object still gives a valid draft.
         */
        fun fromEdit(listing: JSONObject, assetBase: String): ListingDraft {
            // optInt gives 0 for a missing or non-numeric id, so 0 and negative ids make the draft
            // count as new (id null).
            val d = ListingDraft(id = listing.optInt("id").takeIf { it > 0 })
            d.title = readString(listing, "title")
            d.description = readString(listing, "description")
            d.dealType = readString(listing, "dealType").ifBlank { "sale" }
            d.typeSlug = readStringOrNull(listing, "typeSlug")
            d.status = readString(listing, "status").ifBlank { "pending" }
            d.label = readString(listing, "label").ifBlank { "none" }
            // A missing flag reads as false.
            d.priceOnRequest = listing.optBoolean("priceOnRequest")
            // readNumber uses the value's own string form, so 1500 becomes "1500". A fractional
            // value such as 120.5 keeps its decimal point in the text.
            d.price = readNumber(listing, "price")
            d.deposit = readNumber(listing, "deposit")
            d.rent = readNumber(listing, "rent")
            d.keyMoney = readNumber(listing, "keyMoney")
            d.areaBuilt = readNumber(listing, "areaBuilt")
            d.areaLand = readNumber(listing, "areaLand")
            d.bedrooms = readNumber(listing, "bedrooms")
            d.bathrooms = readNumber(listing, "bathrooms")
            d.parkingSpaces = readNumber(listing, "parkingSpaces")
            d.floorNumber = readNumber(listing, "floorNumber")
            d.floors = readNumber(listing, "floors")
            d.unitsPerFloor = readNumber(listing, "unitsPerFloor")
            d.yearBuilt = readNumber(listing, "yearBuilt")
            d.documentType = readStringOrNull(listing, "documentType")
            d.direction = readStringOrNull(listing, "direction")
            d.hasElevator = listing.optBoolean("hasElevator")
            d.hasStorage = listing.optBoolean("hasStorage")
            d.hasBalcony = listing.optBoolean("hasBalcony")
            d.frontage = readNumber(listing, "frontage")
            d.ceilingHeight = readNumber(listing, "ceilingHeight")
            d.hasBusinessLicense = listing.optBoolean("hasBusinessLicense")
            d.landUse = readStringOrNull(listing, "landUse")
            d.hasBuildPermit = listing.optBoolean("hasBuildPermit")
            d.province = readStringOrNull(listing, "province")
            d.city = readString(listing, "city")
            d.district = readString(listing, "district")
            d.address = readString(listing, "address")
            // A non-null but non-numeric value yields NaN from optDouble, which is read as unset.
            d.lat = if (listing.isNull("lat")) null else listing.optDouble("lat").takeUnless { it.isNaN() }
            d.lng = if (listing.isNull("lng")) null else listing.optDouble("lng").takeUnless { it.isNaN() }
            d.virtualTourStatus = readString(listing, "virtualTourStatus").ifBlank { "none" }
            d.videoUrl = readString(listing, "videoUrl")
            // Stored so that later code can build absolute URLs from relative paths.
            d.assetBase = assetBase

            listing.optJSONArray("images")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not objects, or that have a blank url, are skipped, so list
                    // positions can differ from the server array.
                    val img = arr.optJSONObject(i) ?: continue
                    val url = img.optString("url")
                    if (url.isBlank()) continue
                    // The absolute URL is urlAbsolute when present, otherwise assetBase and url
                    // joined with no separator added.
                    d.images += GalleryImage(
                        id = img.optInt("id").takeIf { it > 0 },
                        url = url,
                        absoluteUrl = img.optString("urlAbsolute").ifBlank { assetBase + url },
                    )
                }
            }
            // Only negative values are corrected here; the upper bound is applied when saving.
            d.coverIndex = listing.optInt("coverIndex").coerceAtLeast(0)
            listing.optJSONArray("features")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Blank entries are dropped; non-string entries are kept in their string form.
                    arr.optString(i).takeIf { it.isNotBlank() }?.let { d.features += it }
                }
            }

            val keep = JSONObject()
            // Only keys that are present and not null are kept, so a null value stays out of the
            // payload rather than being resent as null.
            PASSTHROUGH_KEYS.forEach { k -> if (listing.has(k) && !listing.isNull(k)) keep.put(k, listing.get(k)) }
            d.passthrough = keep
            return d
        }

        /**
         * Non-object entries are skipped; missing value or label fields become empty strings
         * through optString.
         */
        private fun taxonomyFromOptions(body: JSONObject, key: String): List<Option> {
            val arr = body.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { Option(it.optString("value"), it.optString("label")) }
            }
        }

        /**
         * Blank strings are dropped, but duplicates are kept unless the caller turns the list into
         * a set.
         */
        private fun taxonomyFromStrings(body: JSONObject, key: String): List<String> {
            val arr = body.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        }

        /**
         * Every section is optional: a missing array or object gives an empty list or map, never
         * an error.
         */
        fun taxonomyFrom(body: JSONObject): Taxonomy {
            val types = body.optJSONArray("propertyTypes")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { PropertyTypeOption(it.optString("slug"), it.optString("name")) }
                }
            } ?: emptyList()
            val amenities = body.optJSONArray("amenityGroups")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { g ->
                        val items = g.optJSONArray("items")?.let { ia ->
                            (0 until ia.length()).mapNotNull { j ->
                                ia.optJSONObject(j)?.let { AmenityItem(it.optString("slug"), it.optString("label")) }
                            }
                        } ?: emptyList()
                        // A group with a blank category gets a fixed fallback name; its item list
                        // may be empty.
                        AmenityGroup(g.optString("category").ifBlank { "سایر" }, items)
                    }
                }
            } ?: emptyList()
            // Type slugs whose value is not an array are left out.
            val typeFields = body.optJSONObject("typeFields")?.let { tf ->
                buildMap<String, Set<String>> {
                    tf.keys().forEach { slug ->
                        val a = tf.optJSONArray(slug) ?: return@forEach
                        // Each slug maps to its non-blank field names, and duplicates collapse in
                        // the set.
                        put(slug, (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }.toSet())
                    }
                }
            } ?: emptyMap()

            return Taxonomy(
                dealTypes = taxonomyFromOptions(body, "dealTypes"),
                propertyTypes = types,
                labels = taxonomyFromOptions(body, "labels"),
                documentTypes = taxonomyFromStrings(body, "documentTypes"),
                directions = taxonomyFromStrings(body, "directions"),
                landUses = taxonomyFromStrings(body, "landUses"),
                provinces = taxonomyFromStrings(body, "provinces"),
                commercialTypes = taxonomyFromStrings(body, "commercialTypes").toSet(),
                landTypes = taxonomyFromStrings(body, "landTypes").toSet(),
                typeFields = typeFields,
                amenityGroups = amenities,
            )
        }
    }
}
