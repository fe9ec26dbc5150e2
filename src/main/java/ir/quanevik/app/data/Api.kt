package ir.quanevik.app.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's only way to its server. Every call runs on IO, never throws, and reports through
 * [Result]; the token travels with each call that needs one.
 */
object Api {

    /**
     * [error] carries the server's own message, which screens show as it is. [body] is kept on
     * failures too, so callers can read a machine code from it.
     */
    data class Result(val ok: Boolean, val code: Int, val body: JSONObject?, val error: String?)

    /** The server's base address; tests and the launcher point it at the local stand-in. */
    @Volatile
    var baseUrl = "https://chat-platform.example"

    suspend fun appConfig(store: String) = get("/api/config?store=${enc(store)}")

    suspend fun appPages() = get("/api/pages")

    suspend fun home() = get("/api/home")

    /** [query] is a raw query string, as saved searches and filters build it. */
    suspend fun properties(query: String) = get("/api/properties?$query")

    suspend fun property(slug: String) = get("/api/properties/${enc(slug)}")

    // ── ورود و حساب ──
    /** A null [code] asks the server to send (or send again) the SMS code. */
    suspend fun verifyOtp(phone: String, code: String?) =
        post("/api/auth/verify", null, JSONObject().put("phone", phone).put("code", code ?: JSONObject.NULL))

    suspend fun requestOtp(phone: String) = post("/api/auth/otp", null, JSONObject().put("phone", phone))

    suspend fun secondFactor(ticket: String, code: String?, recoveryCode: String? = null) =
        post("/api/auth/second-factor", null, JSONObject().put("ticket", ticket).putOpt("code", code).putOpt("recoveryCode", recoveryCode))

    suspend fun me(token: String) = get("/api/me", token)

    suspend fun logout(token: String) = post("/api/auth/logout", token, JSONObject())

    suspend fun favorites(token: String) = get("/api/favorites", token)

    suspend fun startChat(token: String, userId: Int, listingId: Int? = null) =
        post("/api/chats/start", token, JSONObject().put("userId", userId).putOpt("listingId", listingId))

    suspend fun toggleFavorite(token: String, listingId: Int) =
        post("/api/favorites/toggle", token, JSONObject().put("listingId", listingId))

    // ── پروژه و نظرات ──
    suspend fun project(slug: String) = get("/api/projects/${enc(slug)}")

    suspend fun reviews(targetType: String, targetId: Int) =
        get("/api/reviews?targetType=${enc(targetType)}&targetId=$targetId")

    suspend fun submitReview(token: String, targetType: String, targetId: Int, rating: Int, text: String) =
        post("/api/reviews", token, JSONObject().put("targetType", targetType).put("targetId", targetId)
            .put("rating", rating).put("text", text))

    // ── پوش ──
    suspend fun registerDevice(token: String, deviceId: String, store: String, enabled: Boolean, instant: Boolean, brand: String) =
        post("/api/push/register", token, JSONObject().put("deviceId", deviceId).put("store", store)
            .put("enabled", enabled).put("instant", instant).put("brand", brand))

    suspend fun unregisterDevice(token: String, deviceId: String) =
        post("/api/push/unregister", token, JSONObject().put("deviceId", deviceId))

    suspend fun ackPush(token: String, notificationId: Int, deviceId: String) =
        post("/api/push/ack", token, JSONObject().put("notificationId", notificationId).put("deviceId", deviceId))

    /** What arrived after [after]; a null cursor only asks for the current one. */
    suspend fun pushPoll(token: String, after: Int?) =
        get("/api/push/poll" + (after?.let { "?after=$it" } ?: ""), token)

    // ── پرداخت ──
    suspend fun buyPlan(token: String, planId: Int) = post("/api/billing/plan", token, JSONObject().put("planId", planId))

    suspend fun buyCredit(token: String, kind: String, qty: Int) =
        post("/api/billing/credit", token, JSONObject().put("kind", kind).put("qty", qty))

    suspend fun paymentStatus(token: String, paymentId: Int) = get("/api/payments/$paymentId", token)

    // ── جستجو و نقشه ──
    /** Pins and the listings behind them for a map view; [query] holds `bbox`, `zoom` and the search's filters. */
    suspend fun mapMarkers(query: String) = get("/api/map/markers?$query")

    /** Price-per-metre cells of the listings in a map view, for the heat layer. */
    suspend fun heatCells(query: String) = get("/api/map/heat?$query")

    suspend fun saveSearch(token: String, name: String, params: String) =
        post("/api/saved-searches", token, JSONObject().put("name", name).put("params", params))

    // ── حساب، اعلان‌ها، دستگاه‌ها و محتوا ──
    suspend fun savedSearches(token: String) = get("/api/saved-searches", token)

    suspend fun markSearchChecked(token: String, id: Int) = post("/api/saved-searches/$id/checked", token, JSONObject())

    suspend fun deleteSavedSearch(token: String, id: Int) = post("/api/saved-searches/$id/delete", token, JSONObject())

    suspend fun notifications(token: String) = get("/api/notifications", token)

    suspend fun markNotificationRead(token: String, id: Int) = post("/api/notifications/$id/read", token, JSONObject())

    suspend fun sessions(token: String) = get("/api/sessions", token)

    suspend fun revokeSession(token: String, id: Int) = post("/api/sessions/$id/revoke", token, JSONObject())

    suspend fun sendVerifyCode(token: String) = post("/api/me/verify-phone", token, JSONObject())

    suspend fun confirmPhone(token: String, code: String) =
        post("/api/me/verify-phone/confirm", token, JSONObject().put("code", code))

    suspend fun blogPosts() = get("/api/blog")

    suspend fun blogPost(slug: String) = get("/api/blog/${enc(slug)}")

    // ── پنل فروشنده: آگهی‌ها، استعلام‌ها، پکیج‌ها، کیف پول و همکاری ──
    /** The dashboard: role, stats, credits, agency, active subscription and wallet balance. */
    suspend fun panel(token: String) = get("/api/panel", token)

    suspend fun myListings(token: String) = get("/api/panel/listings", token)

    /** Leads with the stages a lead can move to and the count in each. */
    suspend fun leads(token: String) = get("/api/panel/leads", token)

    suspend fun packages(token: String) = get("/api/panel/packages", token)

    suspend fun bump(token: String, listingId: Int) = post("/api/panel/listings/$listingId/bump", token, JSONObject())

    /** Answers `NO_CREDIT` in the body's code when the seller has no tour credit left. */
    suspend fun requestVirtualTour(token: String, listingId: Int) =
        post("/api/panel/listings/$listingId/virtual-tour", token, JSONObject())

    suspend fun assignListing(token: String, listingId: Int, phone: String) =
        post("/api/panel/listings/$listingId/assign", token, JSONObject().put("phone", phone))

    suspend fun setLeadStage(token: String, leadId: Int, stage: String) =
        post("/api/panel/leads/$leadId/stage", token, JSONObject().put("stage", stage))

    suspend fun leadNotes(token: String, leadId: Int) = get("/api/panel/leads/$leadId/notes", token)

    suspend fun addLeadNote(token: String, leadId: Int, text: String) =
        post("/api/panel/leads/$leadId/notes", token, JSONObject().put("text", text))

    suspend fun wallet(token: String) = get("/api/wallet", token)

    suspend fun walletTopup(token: String, amount: Long) = post("/api/wallet/topup", token, JSONObject().put("amount", amount))

    suspend fun collaborators(token: String, listingId: Int) = get("/api/panel/listings/$listingId/collaborators", token)

    suspend fun inviteCollaborator(token: String, listingId: Int, phone: String, sharePercent: Int, canEdit: Boolean) =
        post("/api/panel/listings/$listingId/collaborators", token, JSONObject().put("phone", phone)
            .put("sharePercent", sharePercent).put("canEdit", canEdit))

    suspend fun removeCollaborator(token: String, listingId: Int, userId: Int) =
        post("/api/panel/listings/$listingId/collaborators/$userId/remove", token, JSONObject())

    suspend fun myCollaborations(token: String) = get("/api/collaborations", token)

    suspend fun respondCollaboration(token: String, id: Int, accept: Boolean) =
        post("/api/collaborations/$id/respond", token, JSONObject().put("accept", accept))

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private suspend fun get(path: String, token: String? = null) = call("GET", path, token, null)

    private suspend fun post(path: String, token: String?, json: JSONObject) = call("POST", path, token, json)

    private suspend fun call(method: String, path: String, token: String?, json: JSONObject?): Result =
        withContext(Dispatchers.IO) {
            try {
                val c = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
                c.requestMethod = method
                c.connectTimeout = 15_000
                c.readTimeout = 30_000
                c.setRequestProperty("Accept", "application/json")
                if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
                if (json != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    c.outputStream.use { it.write(json.toString().toByteArray()) }
                }
                val code = c.responseCode
                val stream = if (code in 200..299) c.inputStream else c.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                c.disconnect()
                val body = runCatching { JSONObject(text) }.getOrNull()
                val ok = code in 200..299
                val error = if (ok) null else body?.optStr("error") ?: body?.optStr("message") ?: "خطای سرور ($code)"
                Result(ok, code, body, error)
            } catch (e: Exception) {
                Result(false, 0, null, "ارتباط با سرور برقرار نشد. اتصال اینترنت را بررسی کنید.")
            }
        }

    // ── گفتگو ──
    suspend fun conversations(token: String) = get("/api/chats", token)

    /** A page of the thread: newer than [after], or older than [before]; neither gives the newest page. */
    suspend fun chatMessages(token: String, conversationId: Int, after: Int?, before: Int? = null) =
        get("/api/chats/$conversationId/messages" + (after?.let { "?after=$it" } ?: before?.let { "?before=$it" } ?: ""), token)

    /** A non-null [scheduledAt] (ISO time) holds the message until then. */
    suspend fun sendChatMessage(token: String, conversationId: Int, text: String, replyToId: Int?, scheduledAt: String? = null) =
        post("/api/chats/$conversationId/messages", token, JSONObject().put("text", text).putOpt("replyToId", replyToId).putOpt("scheduledAt", scheduledAt))

    /** Voice notes, documents and images travel base64-encoded in the JSON body. */
    suspend fun sendChatFile(token: String, conversationId: Int, kind: String, bytes: ByteArray, name: String, mime: String, durationSeconds: Int? = null) =
        post("/api/chats/$conversationId/files", token, JSONObject().put("kind", kind).put("name", name).put("mime", mime)
            .put("data", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)).putOpt("duration", durationSeconds))

    suspend fun sendChatLocation(token: String, conversationId: Int, lat: Double, lng: Double) =
        post("/api/chats/$conversationId/location", token, JSONObject().put("lat", lat).put("lng", lng))

    suspend fun cancelScheduledMessage(token: String, conversationId: Int, scheduledId: Int) =
        post("/api/chats/$conversationId/scheduled/$scheduledId/cancel", token, JSONObject())

    suspend fun forwardMessage(token: String, toConversationId: Int, messageId: Int) =
        post("/api/chats/$toConversationId/forward", token, JSONObject().put("messageId", messageId))

    /** An empty [emoji] takes the caller's reaction away. */
    suspend fun reactToMessage(token: String, conversationId: Int, messageId: Int, emoji: String) =
        post("/api/chats/$conversationId/messages/$messageId/react", token, JSONObject().put("emoji", emoji))

    suspend fun pinMessage(token: String, conversationId: Int, messageId: Int, pinned: Boolean) =
        post("/api/chats/$conversationId/messages/$messageId/pin", token, JSONObject().put("pinned", pinned))

    /** Marks the thread read up to [messageId]. */
    suspend fun markChatSeen(token: String, conversationId: Int, messageId: Int) =
        post("/api/chats/$conversationId/seen", token, JSONObject().put("messageId", messageId))

    suspend fun chatSeenBy(token: String, conversationId: Int, messageId: Int) =
        get("/api/chats/$conversationId/messages/$messageId/seen", token)

    suspend fun chatTyping(token: String, conversationId: Int) = post("/api/chats/$conversationId/typing", token, JSONObject())

    suspend fun createPoll(token: String, conversationId: Int, question: String, options: List<String>, multi: Boolean, anonymous: Boolean) =
        post("/api/chats/$conversationId/polls", token, JSONObject().put("question", question)
            .put("options", org.json.JSONArray(options)).put("multi", multi).put("anonymous", anonymous))

    suspend fun votePoll(token: String, conversationId: Int, pollId: Int, choice: Int) =
        post("/api/chats/$conversationId/polls/$pollId/vote", token, JSONObject().put("choice", choice))

    suspend fun closePoll(token: String, conversationId: Int, pollId: Int) =
        post("/api/chats/$conversationId/polls/$pollId/close", token, JSONObject())

    /** A buyer's [score] of a listing offered in chat; [flag] marks it as not matching the request. */
    suspend fun listingFeedback(token: String, listingId: Int, score: Int, flag: Boolean) =
        post("/api/listings/$listingId/feedback", token, JSONObject().put("score", score).put("flag", flag))

    suspend fun reportUser(token: String, userId: Int, reason: String, note: String) =
        post("/api/users/$userId/report", token, JSONObject().put("reason", reason).put("note", note))

    suspend fun silenceGroupMember(token: String, conversationId: Int, userId: Int, hours: Int) =
        post("/api/chats/$conversationId/members/$userId/silence", token, JSONObject().put("hours", hours))

    suspend fun transferGroupOwner(token: String, conversationId: Int, userId: Int) =
        post("/api/chats/$conversationId/members/$userId/owner", token, JSONObject())

    suspend fun groupActionLog(token: String, conversationId: Int) = get("/api/chats/$conversationId/log", token)

    suspend fun purgeGroupMemberMessages(token: String, conversationId: Int, userId: Int, hours: Int) =
        post("/api/chats/$conversationId/members/$userId/purge", token, JSONObject().put("hours", hours))

    // ── گفتگو: اطلاعات گروه، رسانه و جستجو ──
    suspend fun groupMembers(token: String, conversationId: Int) = get("/api/chats/$conversationId/members", token)

    suspend fun kickGroupMember(token: String, conversationId: Int, userId: Int) =
        post("/api/chats/$conversationId/members/$userId/kick", token, JSONObject())

    suspend fun promoteGroupMember(token: String, conversationId: Int, userId: Int) =
        post("/api/chats/$conversationId/members/$userId/promote", token, JSONObject())

    suspend fun demoteGroupMember(token: String, conversationId: Int, userId: Int) =
        post("/api/chats/$conversationId/members/$userId/demote", token, JSONObject())

    /** Mutes (or unmutes) the group's notifications for the caller alone. */
    suspend fun muteGroup(token: String, conversationId: Int, muted: Boolean) =
        post("/api/chats/$conversationId/mute", token, JSONObject().put("muted", muted))

    /** A null [avatar] keeps the group's picture. */
    suspend fun updateGroup(token: String, conversationId: Int, title: String, avatar: String?) =
        post("/api/chats/$conversationId/update", token, JSONObject().put("title", title).putOpt("avatar", avatar))

    /** A page of the conversation's [kind] ("media", "files" or "links"), older than [before] when given. */
    suspend fun chatMedia(token: String, conversationId: Int, kind: String, before: Int?) =
        get("/api/chats/$conversationId/media?kind=${enc(kind)}" + (before?.let { "&before=$it" } ?: ""), token)

    /** Messages matching [query] across the caller's conversations, grouped by conversation. */
    suspend fun searchChats(token: String, query: String) = get("/api/chats/search?q=${enc(query)}", token)

    /** The bytes of a chat file at [url]; null when it cannot be had. */
    suspend fun download(token: String, url: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            c.setRequestProperty("Authorization", "Bearer $token")
            try {
                if (c.responseCode in 200..299) c.inputStream.use { it.readBytes() } else null
            } finally {
                c.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }
    // ── بازدیدها ──
    /** The agent's slots of the week starting on [weekStart] (ISO day). */
    suspend fun tourWeek(token: String, weekStart: String) = get("/api/tours/slots?weekStart=${enc(weekStart)}", token)

    /** Slots at [times] on [days], or on [weekdays] (0 = Saturday) between [rangeFrom] and [rangeTo] when [days] is empty. */
    suspend fun createTourSlots(
        token: String, times: List<String>, days: List<String>, rangeFrom: String, rangeTo: String, weekdays: List<Int>,
        propertyId: Int?, duration: Int, capacity: Int, mode: String, notes: String,
    ) = post("/api/tours/slots", token, JSONObject().put("times", org.json.JSONArray(times)).put("days", org.json.JSONArray(days))
        .put("rangeFrom", rangeFrom).put("rangeTo", rangeTo).put("weekdays", org.json.JSONArray(weekdays)).putOpt("propertyId", propertyId)
        .put("duration", duration).put("capacity", capacity).put("mode", mode).put("notes", notes))

    suspend fun copyTourWeek(token: String, from: String, weekStart: String) =
        post("/api/tours/slots/copy-week", token, JSONObject().put("from", from).put("weekStart", weekStart))

    /** Only the fields given change: a status, a move ([date], [time]), a note, or an outcome. */
    suspend fun updateTourSlot(
        token: String, slotId: Int, status: String? = null, date: String? = null, time: String? = null,
        note: String? = null, outcome: String? = null, outcomeNote: String? = null,
    ) = post("/api/tours/slots/$slotId", token, JSONObject().putOpt("status", status).putOpt("date", date).putOpt("time", time)
        .putOpt("note", note).putOpt("outcome", outcome).putOpt("outcomeNote", outcomeNote))

    suspend fun deleteTourSlot(token: String, slotId: Int) = post("/api/tours/slots/$slotId/delete", token, JSONObject())

    /** The agent's weekly availability rules and days off. */
    suspend fun tourRules(token: String) = get("/api/tours/rules", token)

    suspend fun addAvailabilityRule(token: String, weekday: Int, start: String, end: String, minutes: Int, propertyId: Int?, mode: String, capacity: Int) =
        post("/api/tours/rules", token, JSONObject().put("weekday", weekday).put("start", start).put("end", end)
            .put("minutes", minutes).putOpt("propertyId", propertyId).put("mode", mode).put("capacity", capacity))

    suspend fun setAvailabilityActive(token: String, id: Int, active: Boolean) =
        post("/api/tours/rules/$id/active", token, JSONObject().put("active", active))

    suspend fun deleteAvailabilityRule(token: String, id: Int) = post("/api/tours/rules/$id/delete", token, JSONObject())

    suspend fun addTimeOff(token: String, startDay: String, endDay: String, reason: String) =
        post("/api/tours/time-off", token, JSONObject().put("startDay", startDay).put("endDay", endDay).put("reason", reason))

    suspend fun deleteTimeOff(token: String, id: Int) = post("/api/tours/time-off/$id/delete", token, JSONObject())

    suspend fun tourReport(token: String) = get("/api/tours/report", token)

    /** The agent's free slots of the next two weeks for the listing [propertyId]. */
    suspend fun bookableSlots(token: String, agentId: Int, propertyId: Int?) =
        get("/api/tours/bookable?agentId=$agentId" + (propertyId?.let { "&propertyId=$it" } ?: ""), token)

    suspend fun bookTour(token: String, slotId: Int, propertyId: Int?) =
        post("/api/tours/book", token, JSONObject().put("slotId", slotId).putOpt("propertyId", propertyId))

    suspend fun myTours(token: String) = get("/api/tours/mine", token)

    suspend fun cancelTour(token: String, bookingId: Int) = post("/api/tours/bookings/$bookingId/cancel", token, JSONObject())
    // ── آژانس: مشاوران، دعوت‌ها، پروفایل و پیوستن ──
    /** The caller's agency: its agents with their credits, pending invites and join requests, and the agency's own credits. */
    suspend fun agencyAgents(token: String?) = get("/api/agency/agents", token)

    suspend fun inviteAgent(token: String?, phone: String, name: String?) =
        post("/api/agency/invites", token, JSONObject().put("phone", phone).putOpt("name", name))

    /** Approves a join request: its sender becomes one of the agency's agents. */
    suspend fun approveInvite(token: String?, inviteId: Int) = post("/api/agency/invites/$inviteId/approve", token, JSONObject())

    suspend fun cancelInvite(token: String?, inviteId: Int) = post("/api/agency/invites/$inviteId/cancel", token, JSONObject())

    /** Moves tour and bump credits from the agency's stock to one agent. */
    suspend fun allocateCredits(token: String, agentId: Int, tour: Int, bump: Int) =
        post("/api/agency/agents/$agentId/credits", token, JSONObject().put("tour", tour).put("bump", bump))

    /** With [dryRun] only counts what would be handed to [toUserId] (null: the agency manager). */
    suspend fun offboardAgent(token: String, agentId: Int, toUserId: Int?, reason: String, note: String?, dryRun: Boolean) =
        post("/api/agency/agents/$agentId/offboard", token, JSONObject().putOpt("toUserId", toUserId).put("reason", reason)
            .putOpt("note", note).put("dryRun", dryRun))

    suspend fun agency(token: String) = get("/api/agency", token)

    suspend fun updateAgency(token: String?, payload: JSONObject) = post("/api/agency", token, payload)

    suspend fun agencies(token: String, query: String) = get("/api/agencies?q=${enc(query)}", token)

    suspend fun requestJoinAgency(token: String, agencyId: Int) = post("/api/agencies/$agencyId/join", token, JSONObject())

    /** Invites from agencies to the signed-in user. */
    suspend fun receivedInvites(token: String) = get("/api/me/agency-invites", token)

    suspend fun acceptInvite(token: String, inviteId: Int) = post("/api/me/agency-invites/$inviteId/accept", token, JSONObject())
    // ── فرم آگهی ──
    /** Deal and property types, labels, the pickers' values, the fields each type shows, and amenities. */
    suspend fun listingTaxonomy(token: String) = get("/api/panel/taxonomy", token)

    /** One of my listings in the form's own shape, under `listing`. */
    suspend fun listingForEdit(token: String, listingId: Int) = get("/api/panel/listings/$listingId/edit", token)

    /** Creates the listing when [listingId] is null, else saves [listing] over the one with that id. */
    suspend fun saveListing(token: String, listingId: Int?, listing: JSONObject) =
        post(if (listingId == null) "/api/panel/listings" else "/api/panel/listings/$listingId", token, listing)

    /** A listing photo, base64-encoded in the JSON body; the answer lists it under `created`. */
    suspend fun uploadImage(token: String, bytes: ByteArray, filename: String, mime: String) =
        post("/api/panel/uploads/image", token, fileBody(bytes, filename, mime))

    /** A listing video; the answer holds its `url`. */
    suspend fun uploadVideo(token: String, bytes: ByteArray, filename: String, mime: String) =
        post("/api/panel/uploads/video", token, fileBody(bytes, filename, mime))

    /** The address of a point, as the map provider's reverse geocoding gives it. */
    suspend fun reverseGeocode(token: String, lat: Double, lng: Double) = get("/api/geo/reverse?lat=$lat&lng=$lng", token)

    private fun fileBody(bytes: ByteArray, name: String, mime: String) = JSONObject().put("name", name).put("mime", mime)
        .put("data", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
    // ── میز پشتیبانی ──
    /** The support team, each agent with `isMe` and open tickets, and the caller's identity. */
    suspend fun supportAgents(token: String) = get("/api/support/agents", token)

    /** Whether support is open now; anyone may ask. */
    suspend fun supportAvailability() = get("/api/support/availability")

    suspend fun supportStats(token: String) = get("/api/support/stats", token)

    /** [status] is `all`, `open`, `unanswered` or `closed`; [mine] keeps the caller's own tickets. */
    suspend fun supportTickets(token: String, status: String, mine: Boolean = false) =
        get("/api/support/tickets?status=${enc(status)}" + if (mine) "&mine=1" else "", token)

    /** One ticket with its user, internal note and the staff actions it allows. */
    suspend fun supportTicket(token: String, conversationId: Int) = get("/api/support/tickets/$conversationId", token)

    suspend fun quickReplies(token: String, role: String) = get("/api/quick-replies?role=${enc(role)}", token)

    suspend fun accessRequests(token: String) = get("/api/support/access-requests", token)

    /** [approvalCode] goes with a request that waits for the user's code. */
    suspend fun resolveAccessRequest(token: String, requestId: Int, approve: Boolean, approvalCode: String? = null) =
        post("/api/support/access-requests/$requestId/decide", token, JSONObject().put("approve", approve).putOpt("approvalCode", approvalCode))

    /** [kind] is `chats` or `impersonate`. */
    suspend fun requestAccess(token: String, userId: Int, kind: String, reason: String, conversationId: Int) =
        post("/api/support/access-requests", token, JSONObject().put("userId", userId).put("kind", kind)
            .put("reason", reason).put("conversationId", conversationId))

    /** A user's chats as support may read them, once an access request of that kind is approved. */
    suspend fun supportUserChats(token: String, userId: Int) = get("/api/support/users/$userId/chats", token)

    /** What the user sees at the start of the app, read-only. */
    suspend fun supportViewAs(token: String, userId: Int) = get("/api/support/users/$userId/view", token)

    suspend fun kbArticles(token: String, audience: String) = get("/api/support/kb?audience=${enc(audience)}", token)

    suspend fun kbArticle(token: String, id: Int) = get("/api/support/kb/$id", token)

    suspend fun serviceHealth(token: String) = get("/api/support/health", token)

    /** [type] `none` takes the link away. */
    suspend fun linkTicketRef(token: String, conversationId: Int, type: String, id: Int?) =
        post("/api/support/tickets/$conversationId/link", token, JSONObject().put("type", type).putOpt("id", id))

    suspend fun reopenTicket(token: String, conversationId: Int) = post("/api/support/tickets/$conversationId/reopen", token, JSONObject())

    /** A null [at] (ISO time) removes the reminder. */
    suspend fun setTicketFollowup(token: String, conversationId: Int, at: String?) =
        post("/api/support/tickets/$conversationId/followup", token, JSONObject().put("at", at ?: JSONObject.NULL))

    suspend fun requestVideo(token: String, conversationId: Int) = post("/api/support/tickets/$conversationId/request-video", token, JSONObject())

    /** A staff action the ticket offers, by its key. */
    suspend fun ticketAction(token: String, conversationId: Int, key: String) =
        post("/api/support/tickets/$conversationId/actions/${enc(key)}", token, JSONObject())
}
