/*
 * Maps org.json objects into the app's data classes for notifications, device sessions, saved
 * searches, agency agents, invites and tour scheduling. Each function reads one object and
 * tolerates missing keys by falling back to defaults. The standard opt getters yield 0, false or
 * an empty string, and the private optNonBlankOrNull turns a JSON null or a blank string into
 * Kotlin null. slot passes each entry of its bookings array through booking, so nested bookings
 * follow the same rules. The object keeps no state, so its functions can be called in any order.
 */
package ir.quanevik.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * خواندن JSONهای اعلان‌ها، نشست‌ها، جستجوها، نمایندگان و زمان‌بندی بازدید.
 */
object AccountMapper {

    /** مقدار رشته‌ای کلید، یا null اگر کلید null یا خالی باشد. */
    private fun JSONObject.optNonBlankOrNull(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    /**
     * A blank or missing title is replaced by a fixed default, so the result always has a title.
     * target is built only when "target" holds a JSON object. Inside it, an id of zero or less
     * becomes null and a blank slug becomes null, while screen keeps an empty string. For example,
     * {"screen":"x","id":0} gives a target with id null and slug null.
     */
    fun notification(o: JSONObject): AppNotification =
        AppNotification(
            id = o.optInt("id"),
            type = o.optNonBlankOrNull("type"),
            title = o.optString("title").ifBlank { "اعلان" },
            body = o.optNonBlankOrNull("body"),
            read = o.optBoolean("read"),
            createdAtText = o.optNonBlankOrNull("createdAtText"),
            target = o.optJSONObject("target")?.let { t ->
                NotificationTarget(
                    screen = t.optString("screen"),
                    id = t.optInt("id").takeIf { it > 0 },
                    slug = t.optString("slug").takeIf { it.isNotBlank() },
                )
            },
        )

    // --- نشست‌های دستگاه‌ها --------------------------------------------

    fun session(o: JSONObject): DeviceSession = DeviceSession(
        id = o.optInt("id"),
        current = o.optBoolean("current"),
        platform = o.optNonBlankOrNull("platform"),
        deviceName = o.optNonBlankOrNull("deviceName"),
        appVersion = o.optNonBlankOrNull("appVersion"),
        ip = o.optNonBlankOrNull("ip"),
        lastSeenAtText = o.optNonBlankOrNull("lastSeenAtText"),
        createdAtText = o.optNonBlankOrNull("createdAtText"),
    )

    // --- جستجوهای ذخیره‌شده ----------------------------------------------------

    fun savedSearch(o: JSONObject): SavedSearch = SavedSearch(
        id = o.optInt("id"),
        name = o.optString("name").ifBlank { "جستجوی بی\u200cنام" },
        params = o.optString("params"),
        newCount = o.optInt("newCount"),
    )

    // --- نمایندگان آژانس ----------------------------------------------------------

    fun agent(o: JSONObject): AgencyAgent = AgencyAgent(
        id = o.optInt("id"),
        name = o.optNonBlankOrNull("name"),
        phone = o.optNonBlankOrNull("phone"),
        avatarUrl = o.optNonBlankOrNull("avatarUrl"),
        tourCredits = o.optInt("tourCredits"),
        bumpCredits = o.optInt("bumpCredits"),
    )

    /**
     * phone uses plain optString, so a missing phone becomes an empty string rather than null,
     * matching the non-null field. kind falls back to "invite" when it is blank or absent.
     */
    fun invite(o: JSONObject): AgentInvite = AgentInvite(
        id = o.optInt("id"),
        phone = o.optString("phone"),
        name = o.optNonBlankOrNull("name"),
        kind = o.optString("kind").ifBlank { "invite" },
    )

    // --- زمان‌بندی بازدید ------------------------------------------------------------

    fun booking(o: JSONObject): TourBooking = TourBooking(
        id = o.optInt("id"),
        name = o.str("name", "بدون نام"),
        phone = o.optStr("phone"),
        attendance = o.str("attendance", "unknown"),
        attendanceLabel = o.optStr("attendanceLabel"),
        message = o.optStr("message"),
    )

    /**
     * Missing or non-positive durations and capacities fall back to defaults: durationMin -5
     * becomes 30, and capacity 0 becomes 1. bookedCount falls back to 0 and is not clamped. A
     * propertyId of zero or less becomes null. Entries of bookings that are not objects are
     * dropped by mapNotNull, and a missing array gives an empty list.
     */
    fun slot(o: JSONObject): TourSlot = TourSlot(
        id = o.optInt("id"),
        day = o.str("day"),
        dayFa = o.optStr("dayFa"),
        time = o.str("time"),
        endTime = o.optStr("endTime"),
        durationMin = o.optIntOrNull("durationMin")?.takeIf { it > 0 } ?: 30,
        status = o.str("status"),
        statusLabel = o.optStr("statusLabel"),
        capacity = o.optIntOrNull("capacity")?.takeIf { it > 0 } ?: 1,
        bookedCount = o.optIntOrNull("bookedCount") ?: 0,
        visitMode = o.str("visitMode", "inPerson"),
        visitModeLabel = o.optStr("visitModeLabel"),
        note = o.optStr("note"),
        outcome = o.optStr("outcome"),
        outcomeLabel = o.optStr("outcomeLabel"),
        outcomeNote = o.optStr("outcomeNote"),
        propertyId = o.optIntOrNull("propertyId")?.takeIf { it > 0 },
        propertyTitle = o.optStr("propertyTitle"),
        propertyCover = o.optStr("propertyCover"),
        lat = o.optDoubleOrNull("lat"),
        lng = o.optDoubleOrNull("lng"),
        bookings = o.optJSONArray("bookings")?.let { a: JSONArray ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::booking) }
        } ?: emptyList(),
    )

    /**
     * weekday is clamped into 0..6, so 9 becomes 6, -1 becomes 0, and a missing value becomes 0.
     * slotMinutes defaults to 60 when it is missing or not positive. active is true only when the
     * key is absent; otherwise it is read with optBoolean.
     */
    fun availabilityRule(o: JSONObject): AvailabilityRule = AvailabilityRule(
        id = o.optInt("id"),
        weekday = o.optIntOrNull("weekday")?.coerceIn(0, 6) ?: 0,
        weekdayName = o.optStr("weekdayName"),
        startTime = o.str("startTime"),
        endTime = o.str("endTime"),
        slotMinutes = o.optIntOrNull("slotMinutes")?.takeIf { it > 0 } ?: 60,
        propertyId = o.optIntOrNull("propertyId")?.takeIf { it > 0 },
        propertyTitle = o.optStr("propertyTitle"),
        visitMode = o.str("visitMode", "inPerson"),
        visitModeLabel = o.optStr("visitModeLabel"),
        capacity = o.optIntOrNull("capacity")?.takeIf { it > 0 } ?: 1,
        active = if (o.has("active")) o.optBoolean("active") else true,
    )

    /**
     * Copies the start and end days, their display variants and the reason. Unlike slot and
     * availabilityRule, it applies no numeric defaults or range checks.
     */
    fun timeOff(o: JSONObject): TimeOff = TimeOff(
        id = o.optInt("id"),
        startDay = o.str("startDay"),
        endDay = o.str("endDay"),
        startDayFa = o.optStr("startDayFa"),
        endDayFa = o.optStr("endDayFa"),
        reason = o.optStr("reason"),
    )
}
