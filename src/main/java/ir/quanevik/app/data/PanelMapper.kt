/*
 * Maps JSON objects from the panel API into the app's dashboard, listing, lead and plan models,
 * one object per call and with no shared state. Plain fields are read with org.json's opt getters,
 * so a missing key becomes 0, false or an empty string instead of throwing. Fields that the models
 * declare nullable go through the two private helpers, so an absent or JSON-null key becomes
 * Kotlin null.
 */
package ir.quanevik.app.data

import org.json.JSONObject

object PanelMapper {
    /**
     * The isNull check comes first because optString on a JSON null gives the text "null".
     * Otherwise, blank text such as "  " also maps to null.
     */
    private fun JSONObject.optNonBlankString(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    /**
     * Returns null when the key is absent or JSON null, so that case stays distinct from a real 0.
     * Otherwise optInt applies, so {"bedrooms": "3"} gives 3 and non-numeric text gives 0.
     */
    private fun JSONObject.optNullableInt(key: String): Int? =
        if (isNull(key)) null else optInt(key)

    fun dashboard(o: JSONObject): DashboardStats {
        // Substituting an empty object makes every counter and credit below read 0 when its block
        // is missing.
        val st = o.optJSONObject("stats") ?: JSONObject()
        val cr = o.optJSONObject("credits") ?: JSONObject()
        // No fallback here: with no agency block, agencyName and agencyStatus become null rather
        // than blank text.
        val ag = o.optJSONObject("agency")
        return DashboardStats(
            role = o.optString("role"),
            isStaff = o.optBoolean("isStaff"),
            favorites = st.optInt("favorites"),
            unreadNotifications = st.optInt("unreadNotifications"),
            listings = st.optInt("listings"),
            published = st.optInt("published"),
            pending = st.optInt("pending"),
            leads = st.optInt("leads"),
            newLeads = st.optInt("newLeads"),
            bookedTours = st.optInt("bookedTours"),
            tourCredits = cr.optInt("tour"),
            bumpCredits = cr.optInt("bump"),
            agencyName = ag?.optNonBlankString("name"),
            agencyStatus = ag?.optNonBlankString("status"),
            subscriptionPlan = o.optJSONObject("activeSubscription")?.optNonBlankString("planName"),
            subscriptionEndsText = o.optJSONObject("activeSubscription")?.optNonBlankString("endsAtText"),
            subscriptionDaysLeft = o.optJSONObject("activeSubscription")?.optNullableInt("daysLeft"),
        )
    }

    fun listing(o: JSONObject): MyListing {
        // A missing array gives an empty list, and each element is turned into text by optString.
        val priceLines = o.optJSONArray("priceLines")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } } ?: emptyList()
        return MyListing(
            id = o.optInt("id"),
            slug = o.optString("slug"),
            title = o.optString("title"),
            referenceCode = o.optNonBlankString("referenceCode"),
            status = o.optString("status"),
            statusText = o.optString("statusText"),
            rejectionReason = o.optNonBlankString("rejectionReason"),
            typeName = o.optNonBlankString("typeName"),
            priceLines = priceLines,
            bedrooms = o.optNullableInt("bedrooms"),
            areaBuilt = o.optNullableInt("areaBuilt"),
            city = o.optNonBlankString("city"),
            district = o.optNonBlankString("district"),
            coverImage = o.optNonBlankString("coverImage"),
            has360 = o.optBoolean("has360"),
            virtualTourStatus = o.optNonBlankString("virtualTourStatus"),
            canBump = o.optBoolean("canBump"),
            bumpCooldownSeconds = o.optInt("bumpCooldownSeconds"),
            createdAtText = o.optString("createdAtText"),
            canDelete = o.optBoolean("canDelete", false),
        )
    }

    /**
     * propertyTitle is null when the nested property object is absent or its title is blank.
     */
    fun lead(o: JSONObject): Lead = Lead(
        id = o.optInt("id"),
        name = o.optString("name"),
        phone = o.optString("phone"),
        message = o.optNonBlankString("message"),
        type = o.optNonBlankString("type"),
        stage = o.optString("stage"),
        stageText = o.optString("stageText"),
        agentName = o.optNonBlankString("agentName"),
        propertyTitle = o.optJSONObject("property")?.optNonBlankString("title"),
        createdAtText = o.optString("createdAtText"),
    )

    /**
     * A null listingLimit means the JSON had no limit, which is not the same as a limit of 0.
     */
    fun plan(o: JSONObject): Plan = Plan(
        id = o.optInt("id"),
        name = o.optString("name"),
        description = o.optNonBlankString("description"),
        kind = o.optString("kind"),
        price = o.optLong("price"),
        durationDays = o.optInt("durationDays"),
        listingLimit = o.optNullableInt("listingLimit"),
        tourCredits = o.optInt("tourCredits"),
        bumpCredits = o.optInt("bumpCredits"),
        buyable = o.optBoolean("buyable"),
    )
}
