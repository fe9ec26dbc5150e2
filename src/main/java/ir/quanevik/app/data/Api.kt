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
}
