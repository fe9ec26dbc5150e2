// Stand-in server, tours part: an agent's visit slots (made by hand, copied from another week or grown from weekly
// availability rules, skipped on days off), buyers' bookings and cancels, and the agent's report.
package ir.quanevik.stubs

import org.json.JSONObject
import java.time.LocalDate

/** A visit slot of an agent on [day] (ISO) at [time] ("HH:mm"); [ruleId] when a weekly rule made it. */
data class TourSlot(
    val id: Int,
    val agentId: Int,
    var day: String,
    var time: String,
    val durationMin: Int,
    val capacity: Int,
    val visitMode: String,
    var status: String = "open",
    var note: String? = null,
    var outcome: String? = null,
    var outcomeNote: String? = null,
    val propertyId: Int? = null,
    val ruleId: Int? = null,
    var removed: Boolean = false,
)

data class TourBooking(val id: Int, val slotId: Int, val userId: Int, val propertyId: Int?, var canceled: Boolean = false)

/** A weekly rule: on [weekday] (0 = Saturday) from [start] to [end], one slot every [minutes]. */
data class AvailabilityRule(
    val id: Int, val agentId: Int, val weekday: Int, val start: String, val end: String, val minutes: Int,
    val propertyId: Int?, val mode: String, val capacity: Int, var active: Boolean = true,
)

data class TimeOff(val id: Int, val agentId: Int, val startDay: String, val endDay: String, val reason: String?)

private val STATUS = mapOf("open" to "آزاد", "reserved" to "رزرو شده", "confirmed" to "تأیید شده", "done" to "انجام شده", "canceled" to "لغو شده")
private val MODES = mapOf("inPerson" to "حضوری", "online" to "آنلاین (تور ۳۶۰)")
private val OUTCOMES = mapOf("interested" to "علاقه‌مند", "priceHigh" to "قیمت بالا", "notInterested" to "بی‌علاقه", "noShow" to "حاضر نشد")
private val WEEKDAYS = listOf("شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه")

/** 0 for Saturday … 6 for Friday, as the app's weeks run. */
private fun weekdayOf(d: LocalDate) = (d.dayOfWeek.value + 1) % 7
private fun dayFa(day: String) = LocalDate.parse(day).let { "${WEEKDAYS[weekdayOf(it)]} ${persianDigits(it.toString().replace('-', '/'))}" }
private fun minutes(t: String) = t.substringBefore(':').toInt() * 60 + t.substringAfter(':').toInt()
private fun hhmm(m: Int) = "%02d:%02d".format(m / 60, m % 60)
private fun parseDay(s: String?): LocalDate = try {
    LocalDate.parse(latinDigits(s.orEmpty()))
} catch (e: Exception) {
    throw ApiError(422, "تاریخ نامعتبر است.", "BAD_DATE")
}
private fun parseTime(s: String): String = latinDigits(s).trim().takeIf { Regex("\\d{1,2}:\\d{2}").matches(it) }
    ?.let { hhmm(minutes(it)) } ?: throw ApiError(422, "ساعت «$s» نامعتبر است.", "BAD_TIME")

private fun StubState.off(agentId: Int, day: String) = timeOffs.any { it.agentId == agentId && day >= it.startDay && day <= it.endDay }
private fun StubState.activeBookings(s: TourSlot) = tourBookings.filter { it.slotId == s.id && !it.canceled }
private fun StubState.agentSlots(agentId: Int) = tourSlots.filter { it.agentId == agentId && !it.removed }
private fun StubState.taken(agentId: Int, day: String, time: String) = tourSlots.any { it.agentId == agentId && it.day == day && it.time == time && (!it.removed || it.ruleId != null) }

/** Grows the slots the agent's active rules promise from today on, up to [to]; days off are left out. */
private fun StubState.materialize(agentId: Int, from: LocalDate, to: LocalDate) {
    var d = maxOf(from, LocalDate.now())
    while (!d.isAfter(to)) {
        val day = d.toString()
        if (!off(agentId, day)) tourRules.filter { it.agentId == agentId && it.active && it.weekday == weekdayOf(d) }.forEach { r ->
            var m = minutes(r.start)
            while (m + r.minutes <= minutes(r.end)) {
                if (!taken(agentId, day, hhmm(m))) {
                    tourSlots += TourSlot(nextTourId(), agentId, day, hhmm(m), r.minutes, r.capacity, r.mode, propertyId = r.propertyId, ruleId = r.id)
                }
                m += r.minutes
            }
        }
        d = d.plusDays(1)
    }
}

private fun StubState.nextTourId() = ++tourIds

private fun Call.slotJson(s: TourSlot): JSONObject {
    val l = s.propertyId?.let(state::listing)
    val bookings = state.activeBookings(s)
    return json(
        "id" to s.id, "day" to s.day, "dayFa" to dayFa(s.day), "time" to s.time,
        "endTime" to hhmm(minutes(s.time) + s.durationMin), "durationMin" to s.durationMin,
        "status" to s.status, "statusLabel" to STATUS[s.status], "capacity" to s.capacity, "bookedCount" to bookings.size,
        "visitMode" to s.visitMode, "visitModeLabel" to MODES[s.visitMode], "note" to s.note,
        "outcome" to s.outcome, "outcomeLabel" to OUTCOMES[s.outcome], "outcomeNote" to s.outcomeNote,
        "propertyId" to s.propertyId, "propertyTitle" to l?.title, "propertyCover" to l?.let { "${server.baseUrl}/img/${it.slug}.png" },
        "lat" to l?.lat, "lng" to l?.lng,
        "bookings" to bookings.map { b ->
            val u = state.user(b.userId)
            json("id" to b.id, "name" to u?.name, "phone" to u?.phone, "attendance" to "unknown")
        },
    )
}

private fun Call.agent(): User = user().also { if (it.role != "agent") throw ApiError(403, "این بخش ویژهٔ مشاوران است.", "FORBIDDEN") }

private fun Call.ownSlot(agentId: Int): TourSlot {
    val id = path.removePrefix("/api/tours/slots/").substringBefore('/').toIntOrNull()
    return state.tourSlots.firstOrNull { it.id == id && it.agentId == agentId && !it.removed }
        ?: throw ApiError(404, "زمان پیدا نشد.", "NOT_FOUND")
}

/** Makes a slot on each day at each time, leaving out those the agent already has; answers both lists. */
private fun Call.createSlots(agentId: Int, days: List<LocalDate>, times: List<String>, make: (String, String) -> TourSlot): JSONObject {
    val conflicts = mutableListOf<JSONObject>()
    var created = 0
    days.forEach { d ->
        times.forEach { t ->
            val clash = state.agentSlots(agentId).firstOrNull { it.day == d.toString() && it.time == t }
            if (clash != null) conflicts += slotJson(clash) else { state.tourSlots += make(d.toString(), t); created++ }
        }
    }
    return json("created" to created, "conflicts" to conflicts)
}

internal fun toursRoutes(call: Call): JSONObject? {
    val state = call.state
    val path = call.path
    if (!path.startsWith("/api/tours")) return null
    return when {
        call.get && path == "/api/tours/slots" -> {
            val a = call.agent()
            val from = parseDay(call.query["weekStart"])
            state.materialize(a.id, from, from.plusDays(6))
            val days = (0..6).map { from.plusDays(it.toLong()).toString() }
            json("weekStart" to from.toString(),
                "slots" to state.agentSlots(a.id).filter { it.day in days }.sortedBy { it.day + it.time }.map(call::slotJson))
        }
        call.post && path == "/api/tours/slots" -> {
            val a = call.agent()
            val b = call.body
            val times = b.strings("times").filter { it.isNotBlank() }.map(::parseTime).distinct()
            val weekdays = b.strings("weekdays").map(String::toInt).toSet()
            val days = b.strings("days").map(::parseDay).ifEmpty {
                val from = parseDay(b.str("rangeFrom"))
                val to = parseDay(b.str("rangeTo"))
                generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.filter { weekdayOf(it) in weekdays }.toList()
            }
            if (times.isEmpty() || days.isEmpty()) throw ApiError(422, "دست‌کم یک روز و یک ساعت انتخاب کنید.", "EMPTY")
            if (days.any { it.isBefore(LocalDate.now()) }) throw ApiError(422, "برای روزهای گذشته نمی‌شود زمان ساخت.", "PAST_DAY")
            val duration = b.int("duration")?.takeIf { it in 10..240 } ?: throw ApiError(422, "مدت بازدید باید بین ۱۰ تا ۲۴۰ دقیقه باشد.", "BAD_DURATION")
            val capacity = b.int("capacity")?.takeIf { it > 0 } ?: 1
            call.createSlots(a.id, days, times) { day, t ->
                TourSlot(state.nextTourId(), a.id, day, t, duration, capacity, b.str("mode") ?: "inPerson",
                    note = b.str("notes")?.takeIf { it.isNotBlank() }, propertyId = b.int("propertyId"))
            }
        }
        call.post && path == "/api/tours/slots/copy-week" -> {
            val a = call.agent()
            val from = parseDay(call.body.str("from"))
            val to = parseDay(call.body.str("weekStart"))
            val source = state.agentSlots(a.id).filter { !parseDay(it.day).isBefore(from) && parseDay(it.day).isBefore(from.plusDays(7)) }
            if (source.isEmpty()) throw ApiError(422, "هفتهٔ مبدأ زمانی ندارد.", "EMPTY_WEEK")
            var created = 0
            source.forEach { s ->
                val day = to.plusDays(from.until(parseDay(s.day)).days.toLong())
                if (!day.isBefore(LocalDate.now()) && state.agentSlots(a.id).none { it.day == day.toString() && it.time == s.time }) {
                    state.tourSlots += s.copy(id = state.nextTourId(), day = day.toString(), status = "open", outcome = null, outcomeNote = null, ruleId = null)
                    created++
                }
            }
            json("created" to created)
        }
        call.post && path.matches(Regex("/api/tours/slots/\\d+/delete")) -> {
            val s = call.ownSlot(call.agent().id)
            s.removed = true
            state.activeBookings(s).forEach { it.canceled = true }
            json("ok" to true)
        }
        call.post && path.matches(Regex("/api/tours/slots/\\d+")) -> {
            val a = call.agent()
            val s = call.ownSlot(a.id)
            val b = call.body
            b.str("status")?.let { if (it !in STATUS) throw ApiError(422, "وضعیت نامعتبر است.", "BAD_STATUS"); s.status = it }
            if (b.has("date") || b.has("time")) {
                val day = parseDay(b.str("date") ?: s.day).toString()
                val time = parseTime(b.str("time") ?: s.time)
                if (day < LocalDate.now().toString()) throw ApiError(422, "برای روزهای گذشته نمی‌شود زمان ساخت.", "PAST_DAY")
                if (state.agentSlots(a.id).any { it.id != s.id && it.day == day && it.time == time }) {
                    throw ApiError(409, "در این ساعت زمان دیگری دارید.", "CONFLICT")
                }
                s.day = day
                s.time = time
            }
            b.str("note")?.let { s.note = it.ifBlank { null } }
            b.str("outcome")?.let {
                if (it !in OUTCOMES) throw ApiError(422, "نتیجه نامعتبر است.", "BAD_OUTCOME")
                s.outcome = it
                s.outcomeNote = b.str("outcomeNote")?.ifBlank { null }
                s.status = "done"
            }
            json("slot" to call.slotJson(s))
        }
        call.get && path == "/api/tours/rules" -> {
            val a = call.agent()
            json(
                "rules" to state.tourRules.filter { it.agentId == a.id }.map { r ->
                    json("id" to r.id, "weekday" to r.weekday, "weekdayName" to WEEKDAYS[r.weekday], "startTime" to r.start,
                        "endTime" to r.end, "slotMinutes" to r.minutes, "propertyId" to r.propertyId,
                        "propertyTitle" to r.propertyId?.let(state::listing)?.title, "visitMode" to r.mode,
                        "visitModeLabel" to MODES[r.mode], "capacity" to r.capacity, "active" to r.active)
                },
                "timeOff" to state.timeOffs.filter { it.agentId == a.id }.map { t ->
                    json("id" to t.id, "startDay" to t.startDay, "endDay" to t.endDay, "startDayFa" to dayFa(t.startDay),
                        "endDayFa" to dayFa(t.endDay), "reason" to t.reason)
                },
            )
        }
        call.post && path == "/api/tours/rules" -> {
            val a = call.agent()
            val b = call.body
            val start = parseTime(b.str("start").orEmpty())
            val end = parseTime(b.str("end").orEmpty())
            val step = b.int("minutes")?.takeIf { it in 10..240 } ?: throw ApiError(422, "مدت بازدید باید بین ۱۰ تا ۲۴۰ دقیقه باشد.", "BAD_DURATION")
            if (minutes(end) - minutes(start) < step) throw ApiError(422, "پایان باید دست‌کم یک نوبت بعد از شروع باشد.", "BAD_RANGE")
            val r = AvailabilityRule(state.nextTourId(), a.id, (b.int("weekday") ?: 0).coerceIn(0, 6), start, end, step,
                b.int("propertyId"), b.str("mode") ?: "inPerson", b.int("capacity")?.takeIf { it > 0 } ?: 1)
            state.tourRules += r
            json("id" to r.id)
        }
        call.post && path.matches(Regex("/api/tours/rules/\\d+/(active|delete)")) -> {
            val a = call.agent()
            val r = state.tourRules.firstOrNull { it.agentId == a.id && it.id == path.split('/')[4].toInt() }
                ?: throw ApiError(404, "ساعت کاری پیدا نشد.", "NOT_FOUND")
            if (path.endsWith("/delete")) state.tourRules.remove(r) else r.active = call.body.optBoolean("active")
            // Free slots the rule grew drop out; booked ones stay.
            if (!r.active || r !in state.tourRules) {
                state.tourSlots.removeAll { it.ruleId == r.id && it.status == "open" && state.activeBookings(it).isEmpty() }
            }
            json("ok" to true)
        }
        call.post && path == "/api/tours/time-off" -> {
            val a = call.agent()
            val start = parseDay(call.body.str("startDay"))
            val end = parseDay(call.body.str("endDay"))
            if (end.isBefore(start)) throw ApiError(422, "پایان مرخصی پیش از شروع آن است.", "BAD_RANGE")
            val t = TimeOff(state.nextTourId(), a.id, start.toString(), end.toString(), call.body.str("reason")?.ifBlank { null })
            state.timeOffs += t
            state.tourSlots.removeAll { it.agentId == a.id && it.ruleId != null && !it.removed && it.status == "open" &&
                state.activeBookings(it).isEmpty() && state.off(a.id, it.day) }
            json("id" to t.id)
        }
        call.post && path.matches(Regex("/api/tours/time-off/\\d+/delete")) -> {
            val a = call.agent()
            if (!state.timeOffs.removeIf { it.agentId == a.id && it.id == path.split('/')[4].toInt() }) {
                throw ApiError(404, "مرخصی پیدا نشد.", "NOT_FOUND")
            }
            json("ok" to true)
        }
        call.get && path == "/api/tours/bookable" -> {
            call.user()
            val agentId = call.query["agentId"]?.toIntOrNull() ?: 0
            val propertyId = call.query["propertyId"]?.toIntOrNull()
            val has360 = propertyId?.let(state::listing)?.has360 == true
            val today = LocalDate.now()
            state.materialize(agentId, today, today.plusDays(13))
            val free = state.agentSlots(agentId).filter { s ->
                s.day >= today.toString() && s.day <= today.plusDays(13).toString() && s.status in setOf("open", "reserved", "confirmed") &&
                    state.activeBookings(s).size < s.capacity && !state.off(agentId, s.day) &&
                    (s.propertyId == null || s.propertyId == propertyId) && (s.visitMode != "online" || has360)
            }
            json("slots" to free.sortedBy { it.day + it.time }.map(call::slotJson))
        }
        call.post && path == "/api/tours/book" -> {
            val u = call.user()
            val s = state.tourSlots.firstOrNull { it.id == call.body.int("slotId") && !it.removed && it.status in setOf("open", "reserved", "confirmed") }
                ?: throw ApiError(404, "این زمان دیگر در دسترس نیست.", "SLOT_GONE")
            val mine = state.activeBookings(s)
            if (s.agentId == u.id) throw ApiError(422, "نمی‌توانید با خودتان بازدید بگذارید.", "SELF")
            if (mine.any { it.userId == u.id }) throw ApiError(409, "این زمان را قبلاً رزرو کرده‌اید.", "DUPLICATE")
            if (mine.size >= s.capacity) throw ApiError(409, "ظرفیت این زمان پر شده است.", "SLOT_FULL")
            val b = TourBooking(state.nextTourId(), s.id, u.id, s.propertyId ?: call.body.int("propertyId"))
            state.tourBookings += b
            if (s.status == "open") s.status = "reserved"
            state.notices += Notice(state.notices.size + 1, s.agentId, "درخواست بازدید تازه", "${u.name} برای ${dayFa(s.day)} ساعت ${persianDigits(s.time)}")
            json("bookingId" to b.id)
        }
        call.get && path == "/api/tours/mine" -> {
            val u = call.user()
            val now = LocalDate.now().toString()
            json("items" to state.tourBookings.filter { it.userId == u.id }.sortedByDescending { it.id }.mapNotNull { b ->
                val s = state.tourSlots.firstOrNull { it.id == b.slotId } ?: return@mapNotNull null
                val a = state.user(s.agentId)
                val l = b.propertyId?.let(state::listing)
                val past = s.day < now || s.status == "done"
                val status = if (b.canceled || s.removed) "canceled" else s.status
                json(
                    "bookingId" to b.id, "slotId" to s.id, "day" to s.day, "dayFa" to dayFa(s.day), "time" to s.time,
                    "endTime" to hhmm(minutes(s.time) + s.durationMin), "durationMin" to s.durationMin,
                    "status" to status, "statusLabel" to STATUS[status], "canceled" to (status == "canceled"),
                    "attendance" to if (s.outcome == "noShow") "noShow" else if (s.status == "done") "attended" else "unknown",
                    "visitModeLabel" to MODES[s.visitMode], "past" to past, "canCancel" to (status != "canceled" && !past),
                    "agentId" to a?.id, "agentName" to a?.name, "agentPhone" to a?.phone,
                    "propertyTitle" to l?.title, "propertySlug" to l?.slug, "propertyCover" to l?.let { "${call.server.baseUrl}/img/${it.slug}.png" },
                    "lat" to l?.lat, "lng" to l?.lng,
                )
            })
        }
        call.post && path.matches(Regex("/api/tours/bookings/\\d+/cancel")) -> {
            val u = call.user()
            val b = state.tourBookings.firstOrNull { it.userId == u.id && it.id == path.split('/')[4].toInt() && !it.canceled }
                ?: throw ApiError(404, "رزرو پیدا نشد.", "NOT_FOUND")
            val s = state.tourSlots.first { it.id == b.slotId }
            if (s.status == "done") throw ApiError(422, "بازدید انجام‌شده لغو نمی‌شود.", "DONE")
            b.canceled = true
            if (state.activeBookings(s).isEmpty() && s.status in setOf("reserved", "confirmed")) s.status = "open"
            json("ok" to true)
        }
        call.get && path == "/api/tours/report" -> report(call, call.agent())
        else -> null
    }
}

/** The agent's numbers, each listing's, and each agent's of the same agency. */
private fun report(call: Call, me: User): JSONObject {
    val state = call.state
    fun rate(a: Int, b: Int) = if (b == 0) 0.0 else a.toDouble() / b
    val team = state.users.filter { it.id == me.id || (me.agency != null && it.agency == me.agency && it.role == "agent") }
    val slots = team.flatMap { state.agentSlots(it.id) }
    val byListing = slots.filter { it.propertyId != null }.groupBy { it.propertyId!! }.mapNotNull { (id, list) ->
        val l = state.listing(id) ?: return@mapNotNull null
        val outcomes = list.count { it.outcome != null }
        val high = list.count { it.outcome == "priceHigh" }
        json(
            "id" to id, "title" to l.title, "cover" to "${call.server.baseUrl}/img/${l.slug}.png", "slots" to list.size,
            "done" to list.count { it.status == "done" }, "interested" to list.count { it.outcome == "interested" },
            "priceHigh" to high, "priceHighRate" to rate(high, outcomes), "overpriced" to (high * 2 > outcomes && high > 0),
        )
    }
    fun counts(list: List<TourSlot>) = list.count { state.activeBookings(it).isNotEmpty() || it.status == "done" } to list.count { it.status == "done" }
    val (reserved, done) = counts(slots)
    return json(
        "totals" to json(
            "slots" to slots.size, "reserved" to reserved, "done" to done,
            "noShow" to slots.count { it.outcome == "noShow" }, "canceled" to slots.count { it.status == "canceled" },
            "conversionRate" to rate(slots.count { it.outcome == "interested" }, done),
        ),
        "overpriced" to byListing.filter { it.getInt("priceHigh") > 0 }.sortedByDescending { it.getDouble("priceHighRate") },
        "mostVisited" to byListing.sortedByDescending { it.getInt("slots") }.take(5),
        "agents" to team.map { a ->
            val own = state.agentSlots(a.id)
            val (r, d) = counts(own)
            json("id" to a.id, "name" to a.name, "reserved" to r, "done" to d, "noShow" to own.count { it.outcome == "noShow" },
                "conversionRate" to rate(own.count { it.outcome == "interested" }, d))
        },
    )
}
