/*
 * Converts JSON bodies from Api calls into the app's models for home sections, search results and
 * property detail. Each public suspend function makes one Api call and returns null if the
 * response is not ok. Otherwise it walks the body with private JSONObject and JSONArray extension
 * helpers, which turn missing, JSON-null or blank values into null or skip them. card is reused
 * for search results, home property sections, the detail's own card and its similar list, so a
 * change to card affects all four.
 */
package ir.quanevik.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps the API's JSON responses to typed models.
 * Home sections are discriminated on `type`; unknown types become null and are skipped.
 */
object Repository {

    /**
     * Blank text counts as absent, so "  " gives null just like a missing key. A non-string value
     * comes back as its string form through optString.
     */
    private fun JSONObject.strOrNull(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    /**
     * Missing or JSON-null keys give null. Any other value goes through optInt, so a numeric
     * string "12" gives 12. A value that cannot be read as a number, such as "abc", gives 0 rather
     * than null.
     */
    private fun JSONObject.intOrNull(name: String): Int? =
        if (isNull(name) || !has(name)) null else optInt(name).takeIf { has(name) }

    /**
     * A null array gives n = 0, so the !! inside the lambda is never reached. Blank entries are
     * dropped, so ["a", "", "b"] yields ["a", "b"] and the result can be shorter than the array.
     */
    private fun JSONArray?.strings(): List<String> {
        val n = this?.length() ?: 0
        return (0 until n).mapNotNull { i -> this!!.optString(i).takeIf { s -> s.isNotBlank() } }
    }

    /**
     * Entries that are not JSON objects are skipped because optJSONObject returns null for them. A
     * null array yields an empty list, never null.
     */
    private fun <T : Any> JSONArray?.map(transform: (JSONObject) -> T): List<T> {
        val n = this?.length() ?: 0
        return (0 until n).mapNotNull { i -> this!!.optJSONObject(i)?.let(transform) }
    }

    /**
     * Fields read with optInt, optString or optBoolean fall back to 0, "" or false when absent.
     * Only the intOrNull and strOrNull fields can end up null.
     */
    fun card(o: JSONObject) = PropertyCard(
        id = o.optInt("id"),
        slug = o.optString("slug"),
        title = o.optString("title"),
        dealType = o.optString("dealType"),
        priceLines = o.optJSONArray("priceLines").strings(),
        priceIsContact = o.optBoolean("priceIsContact"),
        bedrooms = o.intOrNull("bedrooms"),
        bathrooms = o.intOrNull("bathrooms"),
        areaBuilt = o.intOrNull("areaBuilt"),
        city = o.strOrNull("city"),
        district = o.strOrNull("district"),
        coverImage = o.strOrNull("coverImage"),
        has360 = o.optBoolean("has360"),
        featured = o.optBoolean("featured"),
        label = o.strOrNull("label"),
        labelText = o.strOrNull("labelText"),
    )

    /**
     * A missing count becomes 0.
     */
    private fun category(o: JSONObject) = Category(
        slug = o.optString("slug"),
        name = o.optString("name"),
        icon = o.strOrNull("icon"),
        count = o.optInt("count"),
    )

    private fun section(o: JSONObject): HomeSection? {
        // When id is blank the type stands in, so {"type":"hero"} gets the id "hero". Two untagged
        // sections of the same type therefore share an id.
        val id = o.optString("id").ifBlank { o.optString("type") }
        // "latest" and "featured" both build Properties, and kind keeps which of the two it was. A
        // blank buttonText in cta falls back to a fixed default label.
        return when (o.optString("type")) {
            "hero" -> HomeSection.Hero(id, o.optString("title"), o.optString("subtitle"))
            "stats" -> HomeSection.Stats(
                id, o.optString("title"),
                o.optJSONArray("items").map { s ->
                    StatItem(s.optString("key"), s.optString("label"), s.optInt("value"))
                },
            )
            "categories" -> HomeSection.Categories(
                id, o.optString("title"),
                o.optJSONArray("items").map { category(it) },
            )
            "latest", "featured" -> HomeSection.Properties(
                id = id,
                kind = o.optString("type"),
                title = o.optString("title"),
                items = o.optJSONArray("items").map { card(it) },
            )
            "cta" -> HomeSection.Cta(
                id, o.optString("title"), o.optString("subtitle"),
                o.optString("buttonText").ifBlank { "ثبت آگهی" },
            )
            else -> null
        }
    }

    /**
     * A failed request gives null. A missing body or sections array gives an empty list instead,
     * because the nullable-receiver map is called even on null.
     */
    suspend fun home(): List<HomeSection>? {
        val r = Api.home()
        if (!r.ok) return null
        // The identity map collects the array's objects, and mapNotNull then drops sections whose
        // type section does not recognise.
        return r.body?.optJSONArray("sections").map { it }.mapNotNull { section(it) }
    }

    /** Search results from the `items` array. null when the request fails. */
    suspend fun search(query: String): List<PropertyCard>? {
        val r = Api.properties(query)
        if (!r.ok) return null
        // A missing items array returns an empty list, the same as a search with no hits.
        return r.body?.optJSONArray("items").map { card(it) }
    }

    /**
     * similar arrives beside the property object in the response, so it is passed in separately.
     * Optional booleans, longs and doubles use an explicit isNull check because no helper exists
     * for them. rahnRentRate uses plain optInt and becomes 0 when absent. In poi, distance is
     * preferred and time is used only when distance is missing or blank.
     */
    private fun detail(o: JSONObject, similar: JSONArray?): PropertyDetail {
        // Neighborhood is built only when the object is present; its scores stay null when absent.
        val n = o.optJSONObject("neighborhood")
        return PropertyDetail(
            card = card(o),
            description = o.optString("description"),
            typeName = o.strOrNull("typeName"),
            referenceCode = o.strOrNull("referenceCode"),
            images = o.optJSONArray("images").strings(),
            features = o.optJSONArray("features").map { f ->
                Feature(f.optString("name"), f.strOrNull("icon"))
            },
            address = o.strOrNull("address"),
            yearBuilt = o.intOrNull("yearBuilt"),
            floorNumber = o.intOrNull("floorNumber"),
            floors = o.intOrNull("floors"),
            parkingSpaces = o.intOrNull("parkingSpaces"),
            documentType = o.strOrNull("documentType"),
            direction = o.strOrNull("direction"),
            virtualTourUrl = o.strOrNull("virtualTourUrl"),
            agent = o.optJSONObject("agent")?.let { a ->
                Agent(a.optInt("id"), a.optString("name"), a.strOrNull("phone"), a.strOrNull("avatarUrl"),
                    a.optJSONObject("agency")?.strOrNull("name"))
            },
            similar = similar.map { card(it) },
            // Optional fields: null when absent or JSON null.
            areaLand = o.intOrNull("areaLand"),
            unitsPerFloor = o.intOrNull("unitsPerFloor"),
            hasElevator = if (o.isNull("hasElevator")) null else o.optBoolean("hasElevator"),
            hasStorage = if (o.isNull("hasStorage")) null else o.optBoolean("hasStorage"),
            hasBalcony = if (o.isNull("hasBalcony")) null else o.optBoolean("hasBalcony"),
            frontage = o.intOrNull("frontage"),
            ceilingHeight = o.intOrNull("ceilingHeight"),
            hasBusinessLicense = if (o.isNull("hasBusinessLicense")) null else o.optBoolean("hasBusinessLicense"),
            keyMoney = if (o.isNull("keyMoney")) null else o.optLong("keyMoney"),
            landUse = o.strOrNull("landUse"),
            hasBuildPermit = if (o.isNull("hasBuildPermit")) null else o.optBoolean("hasBuildPermit"),
            videoUrl = o.strOrNull("videoUrl"),
            floorPlans = o.optJSONArray("floorPlans").map { fp ->
                FloorPlan(fp.strOrNull("title"), fp.intOrNull("areaBuilt"), fp.intOrNull("bedrooms"), fp.strOrNull("image"))
            },
            attachments = o.optJSONArray("attachments").map { a -> Attachment(a.strOrNull("title"), a.optString("url")) },
            priceHistory = o.optJSONArray("priceHistory").map { p ->
                PricePoint(p.optString("dateText"),
                    if (p.isNull("price")) null else p.optLong("price"),
                    if (p.isNull("deposit")) null else p.optLong("deposit"),
                    if (p.isNull("rent")) null else p.optLong("rent"))
            },
            poi = o.optJSONArray("poi").map { p -> Poi(p.optString("name"), p.strOrNull("distance") ?: p.strOrNull("time")) },
            neighborhood = n?.let { Neighborhood(it.optString("name"), it.intOrNull("access"), it.intOrNull("amenities"), it.intOrNull("quiet")) },
            customFields = o.optJSONArray("customFields").map { c -> CustomField(c.optString("label"), c.optString("value")) },
            rahnRentRate = o.optInt("rahnRentRate"),
            lat = if (o.isNull("lat")) null else o.optDouble("lat"),
            lng = if (o.isNull("lng")) null else o.optDouble("lng"),
        )
    }

    /** Full detail plus similar listings. null when the request fails or has no property. */
    suspend fun property(slug: String): PropertyDetail? {
        val r = Api.property(slug)
        if (!r.ok) return null
        // A body without a property object returns null even when the request succeeded.
        val p = r.body?.optJSONObject("property") ?: return null
        // A missing similar array gives an empty similar list.
        return detail(p, r.body?.optJSONArray("similar"))
    }
}
